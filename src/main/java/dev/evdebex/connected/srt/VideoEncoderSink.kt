package dev.evdebex.connected.srt

import android.view.Surface

/**
 * Video encode contract for the SRT session: frames drawn into [inputSurface] come out as
 * access units through the callback set with [setOnAccessUnit].
 */
interface VideoEncoderSink {
    /** One encoded frame as Annex B; [paramSets] holds the codec's VPS/SPS/PPS once known. */
    class AccessUnit(val annexB: ByteArray, val ptsUs: Long, val keyframe: Boolean, val paramSets: ByteArray?)

    /** Valid between [start] and [stop]. */
    val inputSurface: Surface?
    fun setOnAccessUnit(callback: (AccessUnit) -> Unit)
    fun start()
    fun setBitrate(bps: Int)
    fun forceKeyframe()
    fun stop()
}
