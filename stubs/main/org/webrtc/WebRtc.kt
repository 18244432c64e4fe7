// Stand-in for the org.webrtc library (its Android AARs carry native code that cannot load here).
// Only the members the app calls. A PeerConnection builds its SDP offer from the tracks added to
// it, finishes ICE gathering at once (no candidates), reports CONNECTED once an answer for every
// m-line is set, and answers getStats from what it holds. Cameras and encoders are not driven:
// capture calls only record the requested format.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraManager
import java.util.concurrent.atomic.AtomicLong

class MediaConstraints

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

interface EglBase {
    interface Context

    val eglBaseContext: Context

    companion object {
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
        }
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory

class DefaultVideoEncoderFactory(
    context: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean,
) : VideoEncoderFactory

class DefaultVideoDecoderFactory(context: EglBase.Context?) : VideoDecoderFactory

open class MediaStreamTrack(private val id: String, private val kind: String) {
    private var enabled = true
    fun id() = id
    fun kind() = kind
    fun enabled() = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    fun dispose() {}
}

class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    val sinks = LinkedHashSet<VideoSink>()
    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
}

interface VideoSink

/** A view that shows the frames of the tracks it is a sink of; with no frames here it stays empty. */
class SurfaceViewRenderer(context: Context) : android.view.SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) {}
    fun release() {}
}
class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

interface CapturerObserver
class VideoSource {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun dispose() {}
}
class AudioSource

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

interface CameraVideoCapturer {
    interface CameraSwitchHandler
    interface CameraEventsHandler

    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun switchCamera(handler: CameraSwitchHandler?, cameraName: String)
    fun stopCapture()
    fun dispose()
}

/** A device stand-in: it keeps the chosen camera and format and produces no frames. */
class Camera2Capturer(
    context: Context, var cameraName: String, events: CameraVideoCapturer.CameraEventsHandler?,
) : CameraVideoCapturer {
    var format: Triple<Int, Int, Int>? = null
        private set

    override fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) {}
    override fun startCapture(width: Int, height: Int, framerate: Int) { format = Triple(width, height, framerate) }
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) { format = Triple(width, height, framerate) }
    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?, cameraName: String) {
        this.cameraName = cameraName
    }
    override fun stopCapture() { format = null }
    override fun dispose() {}
}

class Camera2Enumerator(private val context: Context) {
    val deviceNames: Array<String>
        get() = (context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).cameraIdList
}

class RtpParameters(val encodings: List<Encoding>) {
    class Encoding(var maxBitrateBps: Int? = null)
}

class RtpSender(private val track: MediaStreamTrack) {
    private var params = RtpParameters(listOf(RtpParameters.Encoding()))
    fun track(): MediaStreamTrack? = track
    val parameters: RtpParameters
        get() = RtpParameters(params.encodings.map { RtpParameters.Encoding(it.maxBitrateBps) })
    /**
     * Any parameters are accepted and true is always returned, unlike the library, which rejects
     * parameters that were not read from this sender's current parameters.
     */
    fun setParameters(parameters: RtpParameters): Boolean { params = parameters; return true }
}

class RtpTransceiver(val mid: String, val sender: RtpSender, val direction: RtpTransceiverDirection) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }
    class RtpTransceiverInit(val direction: RtpTransceiverDirection = RtpTransceiverDirection.SEND_RECV)
}

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)
class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    class IceServer(val urls: List<String>)

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onConnectionChange(newState: PeerConnectionState) {}
    }

    private val transceivers = ArrayList<RtpTransceiver>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var state = PeerConnectionState.NEW
    private var gathering = IceGatheringState.NEW
    private val sessionId = nextSession.incrementAndGet()

    val senders: List<RtpSender> get() = transceivers.map { it.sender }
    val localDescription: SessionDescription get() = checkNotNull(local) { "no local description" }
    val remoteDescription: SessionDescription? get() = remote

    fun connectionState() = state
    fun iceGatheringState() = gathering

    /**
     * The mid is the transceiver's index from the start, whereas in the library a transceiver's
     * mid stays null until negotiation assigns one.
     */
    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        RtpTransceiver(transceivers.size.toString(), RtpSender(track), init.direction).also { transceivers += it }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (state == PeerConnectionState.CLOSED) return observer.onCreateFailure("closed")
        val sdp = StringBuilder("v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        sdp.append("a=group:BUNDLE ${transceivers.joinToString(" ") { it.mid }}\r\n")
        for (t in transceivers) {
            val kind = t.sender.track()!!.kind()
            val (pt, codec) = if (kind == "video") 96 to "H264/90000" else 111 to "opus/48000/2"
            sdp.append("m=$kind 9 UDP/TLS/RTP/SAVPF $pt\r\nc=IN IP4 0.0.0.0\r\na=mid:${t.mid}\r\n")
            sdp.append("a=${directionAttribute(t.direction)}\r\na=rtcp-mux\r\na=rtpmap:$pt $codec\r\n")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp.toString()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        // No network to gather on: gathering ends at once, with no candidates.
        gathering = IceGatheringState.COMPLETE
        local = SessionDescription(sdp.type, sdp.description + "a=end-of-candidates\r\n")
        // The observer is called synchronously, before this method returns; the library calls
        // SdpObserver methods later, on its own signaling thread, and createOffer and
        // setRemoteDescription here behave the same way.
        observer.onSetSuccess()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        val offered = local?.description?.lines()?.count { it.startsWith("m=") }
            ?: return observer.onSetFailure("no local offer")
        val answered = sdp.description.lines().count { it.startsWith("m=") }
        if (sdp.type != SessionDescription.Type.ANSWER || answered != offered) {
            return observer.onSetFailure("answer has $answered m-lines for $offered offered")
        }
        remote = sdp
        observer.onSetSuccess()
        changeState(PeerConnectionState.CONNECTED)
    }

    fun getStats(callback: RTCStatsCollectorCallback) {
        val now = System.currentTimeMillis() * 1000.0
        val stats = HashMap<String, RTCStats>()
        for (t in transceivers) {
            val id = "outbound-rtp-${t.mid}"
            // bytesSent is fixed at 0 here, while the library reports the bytes actually sent on
            // the transceiver.
            stats[id] = RTCStats(now, "outbound-rtp", id, mapOf("kind" to t.sender.track()!!.kind(), "bytesSent" to 0L))
        }
        if (state == PeerConnectionState.CONNECTED) {
            stats["candidate-pair"] = RTCStats(now, "candidate-pair", "candidate-pair", mapOf("state" to "succeeded"))
        }
        callback.onStatsDelivered(RTCStatsReport(now, stats))
    }

    fun dispose() = changeState(PeerConnectionState.CLOSED)

    private fun changeState(next: PeerConnectionState) {
        if (state == next) return
        state = next
        observer.onConnectionChange(next)
    }

    private fun directionAttribute(d: RtpTransceiver.RtpTransceiverDirection) = when (d) {
        RtpTransceiver.RtpTransceiverDirection.SEND_RECV -> "sendrecv"
        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> "sendonly"
        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> "recvonly"
        RtpTransceiver.RtpTransceiverDirection.INACTIVE -> "inactive"
    }

    private companion object {
        val nextSession = AtomicLong(System.currentTimeMillis())
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder(context: Context) {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder {
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    /**
     * The configuration is ignored and a connection is always returned, while the library can
     * return null when creation fails.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    companion object {
        // Does nothing, unlike the library, whose initialize must run first to load its native
        // code.
        fun initialize(options: InitializationOptions) {}
        fun builder() = Builder()
    }
}
