package dev.evdebex.connected.srt

/** Turns encoded video and audio into MPEG-TS; each batch of 188-byte packets goes to [onPackets]. */
interface TsMuxer {
    var onPackets: ((ByteArray) -> Unit)?
    fun startSession()
    fun writeVideo(annexB: ByteArray, ptsUs: Long, isKeyframe: Boolean, paramSets: ByteArray?)
    fun writeAudio(aac: ByteArray, ptsUs: Long, sampleRateHz: Int, channels: Int)
}
