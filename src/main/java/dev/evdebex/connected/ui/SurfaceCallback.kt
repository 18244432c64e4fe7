package dev.evdebex.connected.ui

import android.view.SurfaceHolder
import androidx.compose.runtime.MutableState
import dev.evdebex.connected.srt.SrtEngine

class SurfaceCallback internal constructor(
    private val srt: MutableState<SrtEngine?>,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(h: SurfaceHolder) {
        // Does nothing when no engine exists yet.
        srt.value?.setPreviewSurface(h.surface)
    }
    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, he: Int) {}
    override fun surfaceDestroyed(h: SurfaceHolder) {
        // Detach the preview before the surface is released.
        srt.value?.setPreviewSurface(null)
    }
}
