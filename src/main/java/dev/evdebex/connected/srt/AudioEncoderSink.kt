package dev.evdebex.connected.srt

import android.content.Context

/**
 * Audio encode contract for the SRT session. Encoded frames are delivered through [onFrame];
 * [muted] can be toggled while streaming.
 */
interface AudioEncoderSink {
    /**
     * The callback is nullable, so each delivery must handle it being unset.
     */
    var onFrame: ((ByteArray, Long, Int, Int) -> Unit)?
    var muted: Boolean
    fun start(context: Context)
    fun stop()
}
