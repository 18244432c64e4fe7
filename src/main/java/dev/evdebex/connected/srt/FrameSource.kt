package dev.evdebex.connected.srt

import android.content.Context
import android.graphics.Bitmap
import android.view.Surface

/**
 * Frame source contract for the SRT session: renders camera frames to a preview surface and to
 * the encoder's input surface. [setTorch] returns whether the torch request could be applied.
 */
interface FrameSource {
    fun start(context: Context, width: Int, height: Int, fps: Int, ultrawide: Boolean, deviceRotationDegrees: Int)
    fun stop()
    fun setEncoderSurface(surface: Surface?)
    fun setPreviewSurface(surface: Surface?)
    fun setRotationOffset(degrees: Int)
    /**
     * A false result means the torch request could not be applied.
     */
    fun setTorch(on: Boolean): Boolean
    fun setLens(ultrawide: Boolean)
    fun setOverlay(bitmap: Bitmap?)
}
