/*
 * Fetches an audio clip by URL through a small on-disk cache, decodes it with MediaExtractor and
 * MediaCodec into 16-bit samples, mixes them to mono and linearly resamples to the rate from
 * targetRate, then hands the result to onPcm and plays it on a static AudioTrack. play queues this
 * work on one background thread, so requests run one after another in call order. cancel sets a
 * shared flag that is checked between stages and releases the current track. Each play reports
 * onDone once on the main thread: after the clip's length plus a margin, on failure, or when a
 * 20-second watchdog fires.
 */
package dev.evdebex.connected

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads and caches reward sounds, decodes them to mono PCM at the target
 * rate, hands the PCM to [onPcm] and plays it on a local AudioTrack.
 */
class SoundFx(
    context: Context,
    private val onPcm: (ShortArray) -> Unit,
    private val targetRate: () -> Int,
) {
    /**
     * Main-thread handler that receives every onDone post, the watchdog and the delayed track
     * release.
     */
    private val main = Handler(Looper.getMainLooper())
    private val cacheDir: File = File(context.cacheDir, "reward-sounds").apply { mkdirs() }
    /**
     * A single worker thread means a second play waits until the first one's fetch and decode have
     * finished.
     */
    private val exec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "connected.soundfx")
    }
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the most recent track only; it is set on the worker thread and cleared from cancel and
     * from the main thread.
     */
    private var localTrack: AudioTrack? = null
    /**
     * Shared by all plays: each play call resets it, so a new play also clears a cancel meant for
     * a clip that is still queued.
     */
    private val cancelled = AtomicBoolean(false)

    fun play(id: String, url: String, onDone: () -> Unit) {
        // Single completion point: the decode callback OR the watchdog fires
        // onDone — whichever comes first.
        val completed = AtomicBoolean(false)
        // compareAndSet lets only the first caller post onDone; later calls from the watchdog or
        // the worker do nothing.
        fun done() { if (completed.compareAndSet(false, true)) main.post(onDone) }
        // Fires even while a download or decode is still running, so the caller is never left
        // waiting longer than 20 seconds.
        main.postDelayed({ done() }, 20_000)   // watchdog
        cancelled.set(false)
        exec.execute {
            try {
                val file = fetch(url) ?: return@execute done()
                if (cancelled.get()) return@execute done()
                val pcm = decodeToMono(file) ?: return@execute done()
                if (pcm.isEmpty() || cancelled.get()) return@execute done()
                onPcm(pcm)
                playLocally(pcm)
                // For example, 48,000 samples at 48,000 Hz give 1,000 ms, so onDone is posted at
                // 1,150 ms.
                val durMs = pcm.size * 1000L / targetRate()
                main.postDelayed({ done() }, durMs + 150)
            } catch (_: Exception) {
                done()
            }
        }
    }

    /** Stop local playback immediately. */
    fun cancel() {
        cancelled.set(true)
        try { localTrack?.pause(); localTrack?.release() } catch (_: Throwable) {}
        localTrack = null
    }

    fun shutdown() { cancel(); exec.shutdownNow() }

    /**
     * The cache key is the 40-character hex SHA-1 of the URL, so the same URL reuses its file
     * without going back to the network.
     */
    private fun fetch(url: String): File? {
        val hash = MessageDigest.getInstance("SHA-1")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val file = File(cacheDir, "$hash.bin")
        // length() is 0 for a missing file, so both a missing file and an empty one lead to a
        // fresh download.
        if (file.length() > 0) return file
        // This is a blocking call on the worker thread; a network exception reaches the catch in
        // play, which then reports done.
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body ?: return null
            // The download goes to a .tmp file first, and only a non-empty download is renamed to
            // the .bin name.
            val part = File(cacheDir, "$hash.tmp")
            part.outputStream().use { body.byteStream().copyTo(it, 32 * 1024) }
            if (part.length() == 0L) return null
            part.renameTo(file)
            // Keep the cache bounded — keep the 24 most recently modified files.
            cacheDir.listFiles()?.sortedByDescending { it.lastModified() }
                ?.drop(24)?.forEach { runCatching { it.delete() } }
            return file
        }
    }

    /**
     * Decode a downloaded clip to mono 16-bit PCM at the target rate.
     * Capped at a fixed sample count so it can't blow out memory.
     */
    private fun decodeToMono(file: File): ShortArray? {
        // The decoder is declared outside the try so the finally block can release it.
        val ex = MediaExtractor()
        var decoder: MediaCodec? = null
        return try {
            ex.setDataSource(file.absolutePath)
            var fmt: MediaFormat? = null
            var track = -1
            // Uses the first track whose MIME type starts with audio/ and ignores all the others.
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) { fmt = f; track = i; break }
            }
            val format = fmt ?: return null
            ex.selectTrack(track)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            val pieces = ArrayList<ShortArray>()
            var total = 0
            // Counts samples across all channels, so a stereo 48 kHz clip stops after about 15
            // seconds (1,440,000 / 96,000). The cap is checked before each read, so the total can
            // go past it by one buffer.
            val cap = 1_440_000   // ceiling on decoded samples, pre-resample
            // getInteger throws if the key is missing, and the outer catch turns that into null.
            var srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var srcCh = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            // Raw audio skips the codec, and its bytes are read as 16-bit little-endian samples.
            if (mime == "audio/raw") {
                val buf = ByteBuffer.allocate(65536)
                while (total < cap) {
                    buf.clear()
                    val n = ex.readSampleData(buf, 0)
                    if (n < 0) break
                    pieces += bytesToShorts(buf, n)
                    total += n / 2
                    ex.advance()
                }
            } else {
                val codec = MediaCodec.createDecoderByType(mime).also { decoder = it }
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                var spins = 0
                // Each pass can wait up to 5 ms for input and 5 ms for output, so 3,000 passes
                // limit the waiting to about 30 seconds.
                while (!outputDone && total < cap && spins < 3000) {
                    spins++
                    if (!inputDone) {
                        val idx = codec.dequeueInputBuffer(5_000)
                        if (idx >= 0) {
                            val buf = codec.getInputBuffer(idx)!!
                            val n = ex.readSampleData(buf, 0)
                            if (n < 0) {
                                // An empty buffer flagged END_OF_STREAM tells the codec that no
                                // more input will come.
                                codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(idx, 0, n, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }
                    when (val out = codec.dequeueOutputBuffer(info, 5_000)) {
                        // The decoder's real output rate and channel count replace the container's
                        // values, and monoResample uses them.
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val nf = codec.outputFormat
                            srcRate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            srcCh = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        }
                        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                        else -> {
                            if (out >= 0) {
                                if (info.size > 0) {
                                    val buf = codec.getOutputBuffer(out)!!
                                    // Limits the view to the valid bytes so that bytesToShorts
                                    // reads only this chunk.
                                    buf.position(info.offset); buf.limit(info.offset + info.size)
                                    pieces += bytesToShorts(buf, info.size)
                                    total += info.size / 2
                                }
                                // Gives the buffer back so the codec can fill it again; if buffers
                                // are not returned, output stalls.
                                codec.releaseOutputBuffer(out, false)
                                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                            }
                        }
                    }
                }
            }
            if (total == 0) return null

            // Flatten to a single buffer.
            val src = ShortArray(total)
            var o = 0
            for (p in pieces) { p.copyInto(src, o); o += p.size }
            // Mix down to mono + resample to the target rate.
            return monoResample(src, srcCh, srcRate, targetRate())
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, including the early returns of null.
            runCatching { ex.release() }
            // Released here, so a decoder that throws mid-clip is freed too.
            runCatching { decoder?.stop() }; runCatching { decoder?.release() }
        }
    }

    private fun bytesToShorts(buf: ByteBuffer, len: Int): ShortArray {
        val s = ShortArray(len / 2)
        // The little-endian order is set on the buffer itself, and the shorts are read from its
        // current position.
        buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s)
        return s
    }

    private fun monoResample(inter: ShortArray, chIn: Int, rateIn: Int, rateOut: Int): ShortArray {
        // Treats a channel count of zero or less as 1 so the division below cannot be by zero.
        val ch = chIn.coerceAtLeast(1)
        // A trailing partial frame is dropped.
        val frames = inter.size / ch
        if (frames == 0) return ShortArray(0)
        // Mix to mono first.
        val mono = ShortArray(frames) { f ->
            var sum = 0
            // Summing into an Int avoids overflow; for example, stereo samples 1000 and -200
            // average to 400.
            for (c in 0 until ch) sum += inter[f * ch + c]
            (sum / ch).toShort()
        }
        // A missing or zero source rate leaves the mono clip at its original rate.
        if (rateOut == rateIn || rateIn <= 0) return mono
        val source = rateIn.toLong(); val target = rateOut.toLong()
        // For example, 44,100 frames at 44,100 Hz resampled to 48,000 Hz give 48,000 output
        // samples.
        val outLen = (frames * target / source).toInt()
        val out = ShortArray(outLen)
        for (i in 0 until outLen) {
            // Integer arithmetic places output sample i at source position i*rateIn/rateOut. The
            // remainder divided by rateOut is the fraction used to interpolate between the two
            // neighbouring frames.
            val srcPos = i * source
            val p = (srcPos / target).toInt()
            val frac = (srcPos % target).toDouble()
            // Clamping repeats the last frame near the end instead of reading past the array.
            val a = mono[p.coerceAtMost(frames - 1)].toDouble()
            val b = mono[(p + 1).coerceAtMost(frames - 1)].toDouble()
            // For 44,100 to 48,000 Hz at i=1, p is 0 and the weight is 44,100/48,000 ≈ 0.92 toward
            // mono[1].
            out[i] = (a + (b - a) * (frac / rateOut)).toInt().toShort()
        }
        return out
    }

    private fun playLocally(pcm: ShortArray) {
        try {
            val rate = targetRate()
            // In static mode the buffer is exactly the clip size (2 bytes per sample), and the
            // whole clip is written before play starts.
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size * 2)
                .build()
            // Stored before writing so that cancel can stop this track at once.
            localTrack = track
            track.write(pcm, 0, pcm.size)
            track.play()
            val durMs = pcm.size * 1000L / rate
            // Releases the track 300 ms after its expected end. The identity check keeps a newer
            // track in localTrack.
            main.postDelayed({
                runCatching { track.release() }
                if (localTrack === track) localTrack = null
            }, durMs + 300)
        } catch (_: Throwable) { /* playback is best-effort */ }
    }
}
