package dev.evdebex.connected.srt

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import java.nio.ByteOrder
import java.util.ArrayDeque
import kotlin.concurrent.thread

/**
 * [AudioEncoderSink] from the microphone: AudioRecord PCM (mono, [sampleRate]) → AAC-LC through
 * MediaCodec. PCM handed to [mixPcm] (e.g. reward sounds) is added into the stream's audio.
 */
class MicAacEncoder(val sampleRate: Int = 48_000, private val bitrateBps: Int = 128_000) : AudioEncoderSink {
    override var onFrame: ((ByteArray, Long, Int, Int) -> Unit)? = null
    @Volatile override var muted: Boolean = false

    @Volatile private var running = false
    private var worker: Thread? = null
    private val pending = ArrayDeque<ShortArray>()
    private var pendingOffset = 0

    /** Queues mono PCM at [sampleRate] to be mixed into the next microphone buffers. */
    fun mixPcm(pcm: ShortArray) {
        synchronized(pending) { pending.addLast(pcm) }
    }

    @SuppressLint("MissingPermission")
    override fun start(context: Context) {
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, FRAME_SAMPLES * 4))
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, bitrateBps)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        record.startRecording()
        running = true
        worker = thread(name = "connected.aac") {
            try { encodeLoop(record, codec) } finally {
                runCatching { record.stop() }; record.release()
                runCatching { codec.stop() }; codec.release()
            }
        }
    }

    private fun encodeLoop(record: AudioRecord, codec: MediaCodec) {
        val pcm = ShortArray(FRAME_SAMPLES)
        val info = MediaCodec.BufferInfo()
        var samplesRead = 0L
        while (running) {
            val n = record.read(pcm, 0, pcm.size)
            if (n <= 0) { Thread.sleep(5); continue }
            if (muted) pcm.fill(0, 0, n)
            mixPending(pcm, n)
            val ptsUs = samplesRead * 1_000_000L / sampleRate
            samplesRead += n
            val inIndex = codec.dequeueInputBuffer(10_000)
            if (inIndex >= 0) {
                val input = codec.getInputBuffer(inIndex)!!
                input.clear()
                input.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, 0, n)
                codec.queueInputBuffer(inIndex, 0, n * 2, ptsUs, 0)
            }
            while (true) {
                val outIndex = codec.dequeueOutputBuffer(info, 0)
                if (outIndex < 0) break
                // The codec-config buffer (AudioSpecificConfig) is skipped: the muxer writes ADTS headers.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val out = codec.getOutputBuffer(outIndex)!!
                    val aac = ByteArray(info.size)
                    out.position(info.offset)
                    out.get(aac)
                    onFrame?.invoke(aac, info.presentationTimeUs, sampleRate, 1)
                }
                codec.releaseOutputBuffer(outIndex, false)
            }
        }
    }

    /** Adds queued PCM into the first [n] samples of [pcm], clipping to 16 bits. */
    private fun mixPending(pcm: ShortArray, n: Int) {
        synchronized(pending) {
            var i = 0
            while (i < n) {
                val clip = pending.peekFirst() ?: return
                val take = minOf(n - i, clip.size - pendingOffset)
                for (k in 0 until take) {
                    pcm[i + k] = (pcm[i + k] + clip[pendingOffset + k]).coerceIn(-32768, 32767).toShort()
                }
                i += take
                pendingOffset += take
                if (pendingOffset == clip.size) { pending.removeFirst(); pendingOffset = 0 }
            }
        }
    }

    override fun stop() {
        running = false
        runCatching { worker?.join(1000) }
        worker = null
        synchronized(pending) { pending.clear(); pendingOffset = 0 }
    }

    private companion object {
        /** 1024 samples: one AAC frame per microphone read. */
        const val FRAME_SAMPLES = 1024
    }
}
