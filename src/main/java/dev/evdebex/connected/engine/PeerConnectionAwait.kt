package dev.evdebex.connected.engine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** A [PeerConnection.Observer] that ignores every event; override the ones you need. */
open class EmptyPcObserver : PeerConnection.Observer {
    override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {}
}

/** An [SdpObserver] that ends [onResult] with the created description or the failure. */
private fun sdpObserver(onResult: (Result<SessionDescription?>) -> Unit) = object : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) = onResult(Result.success(sdp))
    override fun onSetSuccess() = onResult(Result.success(null))
    override fun onCreateFailure(error: String) = onResult(Result.failure(IllegalStateException(error)))
    override fun onSetFailure(error: String) = onResult(Result.failure(IllegalStateException(error)))
}

private suspend fun awaitSdp(start: (SdpObserver) -> Unit): SessionDescription? =
    suspendCancellableCoroutine { cont ->
        start(sdpObserver { r ->
            r.fold({ cont.resume(it) }, { cont.resumeWithException(it) })
        })
    }

suspend fun awaitCreateOffer(pc: PeerConnection): SessionDescription =
    awaitSdp { pc.createOffer(it, MediaConstraints()) }!!

suspend fun awaitSetLocal(pc: PeerConnection, sdp: SessionDescription) {
    awaitSdp { pc.setLocalDescription(it, sdp) }
}

suspend fun awaitSetRemote(pc: PeerConnection, sdp: SessionDescription) {
    awaitSdp { pc.setRemoteDescription(it, sdp) }
}

/** Returns once ICE gathering is COMPLETE, so the local description holds every candidate. */
suspend fun awaitIceGathering(pc: PeerConnection) {
    while (pc.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) delay(20)
}
