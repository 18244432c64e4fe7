/*
 * Runs a camera-to-WHIP publishing pipeline on WebRTC. Construction builds the
 * PeerConnectionFactory and ranks the back lenses. startPreview opens a Camera2 capturer that
 * feeds a VideoSource and hands the local track to the main looper. start adds a microphone track,
 * publishes, then begins network watching and stats polling. A PeerConnection failure, a
 * disconnect over 4 s seen by the stats poll, and a default-network change all go through
 * scheduleReconnect, which allows one reconnect job at a time while running is true. stop ends the
 * session but keeps the camera; shutdownPreview releases the capture objects.
 */
package dev.evdebex.connected.engine

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.AudioTrack
import org.webrtc.Camera2Capturer
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Owns the WebRTC capture pipeline: camera (Camera2) → VideoSource → publish
 * via WHIP. Reconnects with a new WHIP session when the PeerConnection fails,
 * stays disconnected for more than 4s, or the default network changes.
 * Plus polled Stats for the link-health monitor.
 */
class WebRtcEngine(private val context: Context) {

    val eglBase: EglBase = EglBase.create()
    /**
     * SupervisorJob keeps a failure in one coroutine, such as the stats loop, from cancelling the
     * reconnect job or other work in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())

    private val factory: PeerConnectionFactory

    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null

    private var pc: PeerConnection? = null
    private var whip: WhipClient? = null
    private var config: StreamConfig? = null

    var onLocalTrack: ((VideoTrack) -> Unit)? = null
    var onStats: ((LinkStats) -> Unit)? = null

    /**
     * Wall-clock ms of the last DISCONNECTED transition, with 0 meaning not disconnected; the
     * stats poll compares it against 4 s to decide when a drop has lasted too long.
     */
    private var disconnectedAt = 0L
    private var reconnectJob: Job? = null
    private var statsJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Gates the reconnect retry loop, the stats loop and network-triggered reconnects; only start
     * sets it and only stop clears it.
     */
    private var running = false

    // Camera inventory: back lenses sorted by shortest focal length (widest first).
    private val backCameras: List<Pair<String, Float>>
    /**
     * Id of the lens now capturing; setLens compares against it to skip switching to the same
     * camera.
     */
    private var currentCamera: String? = null

    /**
     * True only when at least two back lenses reported a focal length.
     */
    val hasUltrawide: Boolean get() = backCameras.size > 1

    /**
     * start reads this when it creates the audio track, so a value set before start still applies.
     */
    var micEnabled: Boolean = true
        set(value) {
            field = value
            audioTrack?.setEnabled(value)
        }

    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()

        val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Cameras whose characteristics throw, that don't face back, or that report no focal
        // lengths are dropped. Each remaining lens is ranked by its smallest focal length, e.g.
        // 4.2 mm and 2.2 mm sort as [2.2, 4.2].
        backCameras = mgr.cameraIdList.mapNotNull { id ->
            val ch = runCatching { mgr.getCameraCharacteristics(id) }.getOrNull()
            if (ch?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                val f = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull()
                if (f != null) id to f else null
            } else null
        }.sortedBy { it.second }
    }

    /** Start the camera + local preview if it isn't running yet. */
    fun startPreview() {
        // Calling again while a capturer exists does nothing.
        if (capturer != null) return
        // Falls back to the enumerator's first device when no back lens qualified, and leaves
        // preview off when there are no devices at all.
        val firstId = backCameras.firstOrNull()?.first
            ?: Camera2Enumerator(context).deviceNames.firstOrNull()
            ?: return
        openCamera(firstId)
    }

    private fun openCamera(id: String) {
        currentCamera = id
        val source = factory.createVideoSource(false).also { videoSource = it }
        // Shares eglBase's context, the same context the encoder factory was built with.
        textureHelper = SurfaceTextureHelper.create("cap", eglBase.eglBaseContext)
        capturer = Camera2Capturer(context, id, null).apply {
            initialize(textureHelper, context, source.capturerObserver)
            // Starts at 1280x720, 30 fps; start later switches to the stream's configured format.
            startCapture(1280, 720, 30)
        }
        val track = factory.createVideoTrack("v0", source)
        videoTrack = track
        // The track is delivered on the main looper, not the caller's thread.
        main.post { onLocalTrack?.invoke(track) }
    }

    fun setLens(ultrawide: Boolean) {
        // Index 0 is the widest lens; the non-ultrawide choice is the second entry, so with fewer
        // than two lenses that choice is null and nothing happens.
        val target = if (ultrawide) backCameras.firstOrNull() else backCameras.getOrNull(1)
        if (target == null || target.first == currentCamera) return
        currentCamera = target.first
        // switchCamera keeps the same capturer and source, so videoTrack and any published sender
        // stay in place.
        capturer?.switchCamera(null, target.first)
    }

    /** Begin streaming at [cfg]. */
    suspend fun start(cfg: StreamConfig) {
        // Stored so reconnects republish with the same settings.
        config = cfg
        running = true
        // start also works with no prior preview call.
        if (capturer == null) startPreview()
        capturer?.changeCaptureFormat(cfg.width, cfg.height, cfg.fps)

        // The audio track is created once and reused across publishes and stop/start cycles.
        if (audioTrack == null) {
            val src = factory.createAudioSource(MediaConstraints())
            audioTrack = factory.createAudioTrack("a0", src).also { it.setEnabled(micEnabled) }
        }

        // If publish throws, start propagates it and network watching and stats never begin.
        publish(cfg)
        watchNetwork()
        startStats()
    }

    private suspend fun publish(cfg: StreamConfig) {
        // Each publish replaces the previous PeerConnection, so only one exists at a time. The new
        // one has not been disconnected, so a stale timestamp can't tear it down while it connects.
        pc?.dispose()
        disconnectedAt = 0L
        // With no STUN or TURN servers configured, gathering yields only the device's own
        // candidates.
        val rtc = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val conn = factory.createPeerConnection(rtc, object : EmptyPcObserver() {
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                when (state) {
                    PeerConnection.PeerConnectionState.CONNECTED -> disconnectedAt = 0L
                    PeerConnection.PeerConnectionState.DISCONNECTED -> disconnectedAt = System.currentTimeMillis()
                    // FAILED reconnects at once; DISCONNECTED is only timestamped and left to the
                    // stats poll's 4 s check.
                    PeerConnection.PeerConnectionState.FAILED -> scheduleReconnect("pc failed")
                    else -> {}
                }
            }
        }) ?: error("createPeerConnection returned null")
        pc = conn

        val init = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
        // Both tracks are sent only; a missing track is simply not added.
        videoTrack?.let { conn.addTransceiver(it, init) }
        audioTrack?.let { conn.addTransceiver(it, init) }

        val offer = awaitCreateOffer(conn)
        awaitSetLocal(conn, offer)
        awaitIceGathering(conn) // WHIP single-shot: no trickle ICE

        // The offer, already holding every gathered candidate, goes out in one request; the client
        // is kept so stop and reconnect can delete the session.
        val client = WhipClient(cfg.ingestUrl)
        whip = client
        val answerSdp = withContext(Dispatchers.IO) { client.publish(conn.localDescription.description) }
        awaitSetRemote(conn, SessionDescription(SessionDescription.Type.ANSWER, answerSdp))

        // Cap the video bitrate at the configured ceiling.
        conn.senders.forEach { sender ->
            if (sender.track()?.kind() == "video") {
                val p = sender.parameters
                // Converts kbps to bps, e.g. a 2500 kbps ceiling becomes 2,500,000 on each video
                // encoding.
                p.encodings.forEach { it.maxBitrateBps = cfg.bitrateCeilingKbps * 1000 }
                sender.setParameters(p)
            }
        }
    }

    /**
     * Called from PeerConnection callbacks, the stats coroutine and the network callback, so the
     * check and assignment of reconnectJob run under this lock.
     */
    @Synchronized
    private fun scheduleReconnect(reason: String) {
        if (!running || reconnectJob != null) return
        val cfg = config ?: return
        reconnectJob = scope.launch {
            whip?.delete() // tear down the stale session
            var delayMs = 1_000L
            // Retry right away, then back off exponentially up to 8s.
            while (running) {
                // Any exception counts as a failed attempt. The sequence is: attempt, wait 1 s,
                // attempt, wait 2 s, then 4 s, then 8 s for every later wait.
                try { publish(cfg); break } catch (_: Exception) {}
                delay(delayMs)
                delayMs = minOf(delayMs * 2, 8_000L)
            }
            // Cleared so a later failure can schedule a new job; when stop cancels the job first,
            // stop clears the field itself.
            reconnectJob = null
        }
    }

    /** Network changed → new WHIP session. */
    private fun watchNetwork() {
        // Registered once and kept until stop unregisters it.
        if (networkCallback != null) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            private var first = true
            override fun onAvailable(network: Network) {
                // Ignore the initial callback fired on register.
                if (first) { first = false; return }
                // scheduleReconnect repeats the running and job checks under its lock, so this
                // pre-check only skips the call.
                if (running && reconnectJob == null) scheduleReconnect("network change")
            }
        }
        cm.registerDefaultNetworkCallback(cb)
        networkCallback = cb
    }

    /**
     * The previous sample's byte total and time, used to turn the cumulative counter into a rate.
     */
    private var lastBytes = 0L
    private var lastStatsAt = 0L

    private fun startStats() {
        statsJob?.cancel()
        // Reset so the first sample after start reports 0 kbps.
        lastBytes = 0L
        lastStatsAt = 0L
        statsJob = scope.launch {
            while (running) {
                delay(1_000)
                // A tick with no PeerConnection is skipped, not ended.
                val conn = pc ?: continue
                conn.getStats { report ->
                    var rttSec = 0.0
                    var fractionLost = 0.0
                    var bytesSentTotal = 0L
                    report.statsMap.values.forEach { s ->
                        when (s.type) {
                            "candidate-pair" -> {
                                // Only succeeded pairs count, and if several succeed the last one
                                // read wins.
                                if (s.members["state"] == "succeeded") {
                                    rttSec = (s.members["currentRoundTripTime"] as? Number)?.toDouble() ?: rttSec
                                }
                            }
                            "remote-inbound-rtp" -> {
                                // Keeps the worst loss across remote-inbound reports.
                                fractionLost = maxOf(
                                    fractionLost,
                                    (s.members["fractionLost"] as? Number)?.toDouble() ?: 0.0
                                )
                            }
                            "outbound-rtp" -> {
                                // Sums every outbound stream, audio included.
                                bytesSentTotal += (s.members["bytesSent"] as? Number)?.toLong() ?: 0L
                            }
                        }
                    }
                    val now = System.currentTimeMillis()
                    // bytes × 8 / ms gives kbit/s, e.g. 125,000 new bytes over 1,000 ms gives
                    // 1,000 kbps. The rate is 0 on the first sample or when the total didn't grow,
                    // such as after a new PeerConnection restarts its counters.
                    val kbps = if (lastStatsAt > 0 && bytesSentTotal > lastBytes) {
                        (((bytesSentTotal - lastBytes) * 8) / (now - lastStatsAt)).toInt()
                    } else 0
                    lastBytes = bytesSentTotal
                    lastStatsAt = now

                    val pcState = conn.connectionState()
                    val disconnectedTooLong =
                        disconnectedAt > 0 && now - disconnectedAt > 4_000

                    // Drive app-level reconnect off the stats poll as well as the
                    // PeerConnection callbacks.
                    if (disconnectedTooLong) scheduleReconnect("disconnected >4s")

                    // Loss above 0.08 (8%) marks an otherwise connected link as degraded.
                    val state = when {
                        // Disconnect-too-long or a live reconnect job dominates: never report
                        // LIVE on a link the reconnector is still actively repairing.
                        reconnectJob != null || disconnectedTooLong -> LinkState.DOWN
                        pcState != PeerConnection.PeerConnectionState.CONNECTED -> LinkState.CONNECTING
                        fractionLost > 0.08 -> LinkState.DEGRADED
                        else -> LinkState.LIVE
                    }
                    // RTT goes from seconds to ms, e.g. 0.045 becomes 45.
                    main.post { onStats?.invoke(LinkStats(kbps, (rttSec * 1000).toInt(), fractionLost, state)) }
                }
            }
        }
    }

    /**
     * Leaves the camera, the audio track and config in place, so start can publish again without a
     * new preview.
     */
    fun stop() {
        running = false
        reconnectJob?.cancel(); reconnectJob = null
        statsJob?.cancel(); statsJob = null
        networkCallback?.let {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(it)
        }
        networkCallback = null
        whip?.delete(); whip = null
        pc?.dispose(); pc = null
    }

    fun shutdownPreview() {
        // stopCapture failures are ignored so disposal still runs. The capturer is released before
        // its texture helper, and the track before its source.
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null
        textureHelper?.dispose(); textureHelper = null
        videoTrack?.dispose(); videoTrack = null
        videoSource?.dispose(); videoSource = null
    }

}
