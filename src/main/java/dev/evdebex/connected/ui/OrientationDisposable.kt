package dev.evdebex.connected.ui

import androidx.compose.runtime.DisposableEffectResult

/** Stops the physical-rotation sensor listener when the composition leaves. */
class OrientationDisposable(private val listener: OrientationListener) :
    DisposableEffectResult {
    override fun dispose() {
        // Without this, orientation events keep arriving after the composition leaves.
        listener.disable()
    }
}
