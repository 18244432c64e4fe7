/*
 * Attaches the preview surface to whichever SRT engine the shared state holds when the surface
 * appears, and detaches it when the surface is destroyed. Size changes are ignored.
 */
package dev.evdebex.connected.ui

import android.view.SurfaceHolder
import androidx.compose.runtime.MutableState
import dev.evdebex.connected.srt.SrtEngine

class SurfaceCallback internal constructor(
    private val srt: MutableState<SrtEngine?>,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        // If the state holds no engine, this does nothing.
        srt.value?.setPreviewSurface(holder.surface)
    }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        srt.value?.setPreviewSurface(null)
    }
}
