package dev.evdebex.connected.srt

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import dev.evdebex.connected.engine.LinkState
import dev.evdebex.connected.engine.LinkStats
import dev.evdebex.connected.engine.StreamConfig
import dev.evdebex.connected.srtla.SrtlaClient
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * SRT engine: encoded video/audio -> MPEG-TS -> SRT to a server/relay.
 *
 * NON-BONDED path: one SRT socket straight to the target host/port.
 *
 * BONDED path (srtlaPort set): a local SrtlaClient carries the stream over
 * the tracked networks; a plain SRT socket points at its local port.
 *
 * Congestion: every 1 s we read SRT stats, derive packet-loss FRACTION from
 * the sent/loss counters, adapt bitrate via that loss fraction — and
 * ALSO escalate to a full transport reopen if the link produces no ACK
 * progress for >4 s.
 */
class SrtEngine(
    private val context: Context,
    private val frameSource: FrameSource,
    private val videoEncoder: VideoEncoderSink,
    private val audioEncoder: AudioEncoderSink
) {
    class Target(val host: String, val port: Int, val latencyMs: Int,
                 val bonded: Boolean, val srtlaPort: Int?)

    var onStats: ((LinkStats) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    private val muxer = MpegTsMuxer()
    private val socket = SrtSocket()
    private var srtla: SrtlaClient? = null
    private val sendQueue = LinkedBlockingQueue<ByteArray>()
    private var sendThread: Thread? = null
    private var statsThread: Thread? = null
    private var running = false
    private var connected = false
    private var reconnecting = false
    private var sessionStarted = false
    private var config: StreamConfig? = null
    private var target: Target? = null

    private var currentBitrate = 0
    private var lastBitrateChangeAt = 0L
    private var lastPktSent = 0L
    private var lastPktLoss = 0

    fun setPreviewSurface(s: Surface?) = frameSource.setPreviewSurface(s)
    fun setLens(ultra: Boolean) = frameSource.setLens(ultra)
    fun setTorch(on: Boolean): Boolean = frameSource.setTorch(on)
    fun setRotationOffset(deg: Int) { frameSource.setRotationOffset(deg) }
    fun setOverlay(bitmap: Bitmap?) = frameSource.setOverlay(bitmap)
    var micMuted: Boolean
        get() = audioEncoder.muted
        set(v) { audioEncoder.muted = v }

    fun linkStatuses(): List<BondedLink> =
        srtla?.linkStatuses()?.map {
            BondedLink(it.first, it.second)
        } ?: emptyList()

    // Reconnect ring: TS chunks are kept up to 10 s (capped at RING_MAX_BYTES);
    // on transport reopen the ring replays from 1.5 s before the last ACK progress.
    private class Chunk(val at: Long, val data: ByteArray)
    private val ring = ArrayDeque<Chunk>()
    private val RING_MS = 10_000L
    private val RING_MAX_BYTES = 14_000_000

    fun start(cfg: StreamConfig, tgt: Target) {
        running = true
        config = cfg
        target = tgt
        // The kbps setting is converted to bps, and streaming starts at the ceiling.
        currentBitrate = cfg.bitrateCeilingKbps * 1000
        lastAckProgressAt = System.currentTimeMillis()

        frameSource.start(context, cfg.width, cfg.height, cfg.fps,
            ultrawide = true, deviceRotationDegrees = cfg.deviceRotationDegrees)

        var firstAu = false
        var firstTs = false
        videoEncoder.setOnAccessUnit { au ->
            if (!firstAu) { firstAu = true; Log.i("Connected","first video AU: ${au.annexB.size}b key=${au.keyframe} params=${au.paramSets?.size}") }
            muxer.writeVideo(au.annexB, au.ptsUs, au.keyframe, au.paramSets)
        }
        audioEncoder.onFrame = { aac, ptsUs, sr, ch -> muxer.writeAudio(aac, ptsUs, sr, ch) }
        muxer.onPackets = { chunk ->
            if (!firstTs) { firstTs = true; Log.i("Connected","first ts chunk: ${chunk.size}b") }
            enqueue(chunk)
        }

        if (tgt.bonded) holdCellular()
        thread(name = "srt-connect") {
            try {
                openTransport(coldStart = true)
            } catch (e: Exception) {
                Log.e("Connected", "srt start failed", e)
                if (running) scheduleReconnect("initial connect failed")
            }
        }
        startSendThread()
        startStatsThread()
    }

    /** Open (or reopen) the SRT transport. coldStart=true, or a first open that succeeds only on a
     *  reconnect, sets up the encoders/muxer. */
    private fun openTransport(coldStart: Boolean) {
        val cfg = config ?: return
        val tgt = target ?: return
        // Close any previous connection before connecting again.
        socket.close()

        if (tgt.bonded && tgt.srtlaPort != null) {
            srtla?.stop()
            val ready = CountDownLatch(1)
            var localPort = -1
            var err: String? = null
            srtla = SrtlaClient(
                networks = { synchronized(networks) { networks.toList() } },
                onReady = { p -> localPort = p; ready.countDown() },
                onError = { m -> err = m; ready.countDown() },
                connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            ).also { it.start(tgt.host, tgt.srtlaPort) }
            // Either callback releases the latch. A port of 0 or less after release means onError
            // fired. The exception goes to the caller, which retries or logs it.
            if (!ready.await(10, TimeUnit.SECONDS) || localPort <= 0)
                throw IllegalStateException(err ?: "srtla not ready")
            // In the bonded path, SRT connects to the loopback port that SrtlaClient reported.
            socket.connect("127.0.0.1", localPort, "publish:live", tgt.latencyMs)
        } else {
            socket.connect(tgt.host, tgt.port, "publish:live", tgt.latencyMs)
        }
        // A stop() during this open has already released the transport; what this open made is
        // released here.
        if (!running) { srtla?.stop(); srtla = null; socket.close(); return }
        // Connected before anything is queued, so the send thread keeps replayed chunks.
        connected = true
        // The encoders and muxer start only on the first successful open; reopens leave them
        // running and just resync the stream.
        if (coldStart || !sessionStarted) {
            sessionStarted = true
            muxer.startSession()
            videoEncoder.start()
            frameSource.setEncoderSurface(videoEncoder.inputSurface)
            audioEncoder.start(context)
            videoEncoder.setBitrate(currentBitrate)
        } else {
            // Warm resume: replay buffered MPEG-TS from 1.5 s before the last
            // ACK progress, then force a fresh keyframe for clean forward video.
            replayFrom(lastAckProgressAt - 1500)
            videoEncoder.forceKeyframe()
        }
        reconnecting = false
        // A value of -1 makes the next stats tick see a change and count it as ACK progress, so
        // the 4 s silence clock restarts from this open.
        lastAckTotal = -1
        lastAckProgressAt = System.currentTimeMillis()
    }

    private fun enqueue(chunk: ByteArray) {
        val now = System.currentTimeMillis()
        synchronized(ring) {
            ring.addLast(Chunk(now, chunk))
            ringBytes += chunk.size
            // Evict from the oldest end until both the 10 s age limit and the 14 MB size limit
            // hold; ringBytes must always equal the summed size of the chunks left in the ring.
            while (ring.isNotEmpty() && (now - ring.first.at > RING_MS
                        || ringBytes > RING_MAX_BYTES)) {
                ringBytes -= ring.removeFirst().data.size
            }
        }
        // Every chunk goes into the ring, but it is queued for sending only while connected;
        // chunks made during a reconnect reach the wire only through replayFrom.
        if (connected) sendQueue.offer(chunk)
    }
    private var ringBytes = 0

    private fun replayFrom(sinceMs: Long) {
        // Clearing first drops chunks queued before the reopen, which the ring also holds, so they
        // are not sent twice or out of order.
        sendQueue.clear()
        synchronized(ring) {
            for (c in ring) if (c.at >= sinceMs) sendQueue.offer(c.data)
        }
    }

    private fun startSendThread() {
        sendThread = thread(name = "srt-send") {
            while (running) {
                val chunk = try {
                    sendQueue.poll(250, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    null
                } ?: continue
                // Chunks polled while disconnected are dropped here; the ring still holds them for
                // replay.
                if (!connected) continue
                try {
                    socket.send(chunk)
                } catch (_: Exception) {
                    if (running && !reconnecting) scheduleReconnect("send failed")
                }
            }
        }
    }

    private var lastAckTotal = -1

    private fun startStatsThread() {
        statsThread = thread(name = "srt-stats") {
            while (running) {
                Thread.sleep(1000)
                val st = socket.stats()
                // A socket with no stats, or a disconnected one, reports DOWN with zeros and
                // leaves the loss and ACK baselines untouched.
                if (st == null || !connected) {
                    emitStats(LinkStats(0, 0, 0.0, LinkState.DOWN))
                    continue
                }
                // coerceAtLeast(0) turns a total lower than the last read into 0 instead of a
                // negative delta.
                val dSent = (st.pktSentTotal - lastPktSent).coerceAtLeast(0)
                val dLoss = (st.pktSndLossTotal - lastPktLoss).coerceAtLeast(0)
                lastPktSent = st.pktSentTotal
                lastPktLoss = st.pktSndLossTotal
                // For example, 1 000 packets sent with 30 lost gives 0.03: no cut (at most 0.05),
                // no raise (at least 0.01), and the state stays LIVE (at most 0.08).
                val fraction = if (dSent > 0) dLoss.toDouble() / dSent else 0.0

                // ACK progress — the signal packet loss can't fake.
                val now = System.currentTimeMillis()
                if (st.pktRecvAckTotal != lastAckTotal) {
                    lastAckTotal = st.pktRecvAckTotal
                    lastAckProgressAt = now
                } else if (now - lastAckProgressAt > 4000 && !reconnecting) {
                    scheduleReconnect("ACK silence >4s")
                    continue
                }

                adapt(fraction)
                val state = when {
                    reconnecting -> LinkState.DOWN
                    fraction > 0.08 -> LinkState.DEGRADED
                    else -> LinkState.LIVE
                }
                emitStats(LinkStats((st.mbpsSendRate * 1000).toInt(),
                    st.rttMs.toInt(), fraction, state))
            }
        }
    }
    private var lastAckProgressAt = 0L

    private fun adapt(loss: Double) {
        val cfg = config ?: return
        val floor = 500_000
        val ceiling = cfg.bitrateCeilingKbps * 1000
        val now = System.currentTimeMillis()
        when {
            // Cut by 30% at most once every 3 s. For example, 6 000 000 becomes 4 200 000, never
            // going below the 500 000 floor.
            loss > 0.05 && now - lastBitrateChangeAt > 3000 -> {
                currentBitrate = (currentBitrate * 0.7).toInt().coerceAtLeast(floor)
                videoEncoder.setBitrate(currentBitrate)
                lastBitrateChangeAt = now
            }
            // Raise by 8% only after 10 s with no change. For example, 4 200 000 becomes 4 536
            // 000, capped at the ceiling.
            loss < 0.01 && currentBitrate < ceiling && now - lastBitrateChangeAt > 10_000 -> {
                currentBitrate = (currentBitrate * 1.08).toInt().coerceAtMost(ceiling)
                videoEncoder.setBitrate(currentBitrate)
                lastBitrateChangeAt = now
            }
        }
    }

    private fun emitStats(base: LinkStats) {
        val links = linkStatuses()
        // The link snapshot is taken on the calling thread, but onStats is always invoked on the
        // main looper.
        main.post { onStats?.invoke(base.copy(links = links)) }
    }

    /** Tear down the broken transport and bring up a fresh one (warm once a first open has
     *  succeeded). Loops with backoff until a transport opens or stop() is called. */
    @Synchronized
    private fun scheduleReconnect(reason: String) {
        // Send and stats failures both land here; the reconnecting flag lets only one reconnect
        // thread run at a time.
        if (!running || reconnecting) return
        reconnecting = true
        connected = false
        Log.w("Connected", "srt reconnect: $reason")
        thread(name = "srt-reconnect") {
            var backoff = 1000L
            while (running) {
                try {
                    openTransport(coldStart = false)
                    return@thread
                } catch (_: Exception) {
                    // The backoff waits 1 s, then 2 s, then stays at 4 s until a transport opens
                    // or running is cleared.
                    Thread.sleep(backoff)
                    backoff = (backoff * 2).coerceAtMost(4000L)
                }
            }
        }
    }

    // Bonded: track the available cellular and WiFi networks so SrtlaClient
    // can send over them.
    private val networks = mutableListOf<Network>()
    private var cellRequest: List<ConnectivityManager.NetworkCallback>? = null

    private fun holdCellular() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // One callback for each request: Android refuses to register a callback twice.
        val cb = List(2) { object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                // A network is listed at most once.
                synchronized(networks) { if (n !in networks) networks.add(n) }
                srtla?.updateNetworks()
            }
            override fun onLost(n: Network) {
                synchronized(networks) { networks.remove(n) }
                srtla?.updateNetworks()
            }
        } }
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), cb[0])
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), cb[1])
        cellRequest = cb
    }

    fun stop() {
        running = false
        connected = false
        cellRequest?.forEach { (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        cellRequest = null
        srtla?.stop()
        srtla = null
        socket.close()
        videoEncoder.stop()
        audioEncoder.stop()
        frameSource.stop()
        sendQueue.clear()
        // ringBytes is reset along with the ring to keep the two in step.
        synchronized(ring) { ring.clear(); ringBytes = 0 }
    }
}
