package dev.evdebex.connected.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import dev.evdebex.connected.engine.WebRtcEngine
import dev.evdebex.connected.hub.HubClient
import dev.evdebex.connected.srt.SrtEngine

/** Stops the preview and engines and closes the hub client when the composition leaves. */
class WebRtcDisposable(
    private val webrtc: WebRtcEngine,
    private val srt: MutableState<SrtEngine?>,
    private val hub: MutableState<HubClient?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Stops WebRTC before shutting its preview down.
        webrtc.stop()
        webrtc.shutdownPreview()
        // A null SRT engine or hub client is skipped.
        srt.value?.stop()
        hub.value?.close()
    }
}
