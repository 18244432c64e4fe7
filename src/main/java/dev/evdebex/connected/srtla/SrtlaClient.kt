package dev.evdebex.connected.srtla

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

private const val TAG = "Connected"

// 15 ms, in nanoseconds.
private const val FLUSH_DATA_PACKETS_NANOS = 15_000_000L

/**
 * SRTLA sender: a local UDP listener (the SRT input) on one side,
 * one [RemoteConnection] per link on the other.
 *
 * Threading: every mutation runs on a single-threaded [executor], which is also
 * what every delegate callback is delivered on. Cross-thread reads
 * ([totalByteCount], [linkStatuses]) are marshalled onto the executor, so no
 * connection state is ever touched from another thread.
 */
class SrtlaClient(
    // Current networks for adaptive mode; re-invoked on every [updateNetworks].
    private val networks: () -> List<Network>,
    private val onReady: (Int) -> Unit,
    private val onError: (String) -> Unit,
    // Used to classify each network's transport when its connection is made.
    private val connectivity: ConnectivityManager? = null,
    private val passThrough: Boolean = false,
    private val mpegtsPacketsPerPacket: Int = 7,
) {
    /** Readable from any thread; off the client's thread the read is marshalled onto [executor]. */
    var totalByteCount: Long = 0
        get() {
            // On the executor's own thread the field is read directly; waiting on a task queued
            // behind the current one would block for the full second and then return 0.
            if (Thread.currentThread() == srtlaThread.get()) return field
            return try {
                // Any failure, including a one-second timeout or a rejected submit after stop(),
                // reads as 0.
                executor.submit(Callable { field }).get(1, TimeUnit.SECONDS)
            } catch (_: Exception) {
                0L
            }
        }
        private set

    /** All mutable state below is confined to [executor]. */
    private val srtlaThread = AtomicReference<Thread>()
    /**
     * The thread factory records the single worker thread so the getters can tell whether they are
     * already on it. removeOnCancelPolicy drops cancelled timer tasks from the queue at once.
     */
    private val executor = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "SrtlaClient").apply { isDaemon = true }.also(srtlaThread::set)
    }.apply { removeOnCancelPolicy = true }

    private var remoteConnections = ArrayList<RemoteConnection>()
    private val connectTimer = SimpleTimer(executor)

    private var state = State.IDLE
    private var host = ""
    private var port = 0
    private var groupId: ByteArray? = null
    private var latestFlushDataPacketsTimeNanos = System.nanoTime()
    private var localListener: LocalListener? = null

    private fun setState(value: State) {
        Log.d(TAG, "srtla: State $state -> $value")
        state = value
    }

    fun start(host: String, port: Int, timeoutSeconds: Double = 10.0) = execute {
        // Only an idle client starts, so a second start() while connecting or running is a no-op.
        if (state != State.IDLE) {
            Log.i(TAG, "srtla: start ignored in state $state")
            return@execute
        }
        this.host = host
        this.port = port
        totalByteCount = 0
        Log.i(TAG, "srtla: Using destination address $host and port $port")
        Log.d(TAG, "srtla: SRT instead of SRTLA: $passThrough")
        if (passThrough) {
            // Plain SRT over UDP: a single connection without the SRTLA handshake.
            remoteConnections.add(makeConnection(transport = null, network = null))
        } else {
            // One link per current network; a failing lookup yields none.
            for (net in runCatching { networks() }.getOrDefault(emptyList())) {
                // Transport is classified once, when the connection is made; later capability
                // changes do not reclassify it.
                remoteConnections.add(makeConnection(transportOf(net), net))
            }
            if (remoteConnections.isEmpty()) {
                // No usable network: fall back to one OTHER-typed connection
                // over the default route.
                remoteConnections.add(makeConnection(LinkTransport.OTHER, network = null))
            }
            // Sorting before selection makes ties in score go to cellular first.
            sortConnections()
        }
        remoteConnections.forEach(::startRemote)
        Log.d(TAG, "srtla: Setting connect timer to $timeoutSeconds seconds")
        // The delay is in milliseconds: for example, 10.0 seconds gives 10000. Only
        // handleLocalReady cancels it, so the whole handshake must finish within this time.
        connectTimer.startSingleShot((1000 * timeoutSeconds).toLong()) {
            Log.d(TAG, "srtla: Connect timer expired after $timeoutSeconds seconds")
            onDisconnected("connect timer expired")
        }
        // Delegate callbacks arrive on the executor, so none can run before this state is set.
        setState(State.WAIT_FOR_REMOTE_SOCKET_CONNECTED)
    }

    fun stop() {
        execute {
            remoteConnections.forEach(::stopRemote)
            remoteConnections.clear()
            stopListener()
            connectTimer.stop()
            setState(State.IDLE)
        }
        // Queued tasks, including the teardown above, still run, but later execute() calls are
        // dropped. A stopped client cannot be started again.
        executor.shutdown()
    }

    /**
     * Adaptive SRTLA renegotiation: reconcile live connections against the
     * current set of networks. Connections on surviving networks are kept;
     * a newly gained network gets a connection that registers on the existing
     * group, if there is one.
     */
    fun updateNetworks() = execute {
        // Pass-through has a single default-route link, and an idle client has nothing to
        // reconcile.
        if (passThrough || state == State.IDLE) return@execute
        // Unlike start(), a failing lookup here leaves the current links untouched.
        val current = runCatching { networks() }.getOrNull() ?: return@execute
        // Identity, not transport class: Wi-Fi #1 and Wi-Fi #2 are distinct links.
        val kept = ArrayList<RemoteConnection>()
        for (c in remoteConnections) {
            val network = c.network
            // Connections without a network (the default-route fallback) are always kept.
            if (network == null || network in current) kept.add(c) else stopRemote(c)
        }
        for (net in current) {
            if (kept.any { it.network == net }) continue
            val fresh = makeConnection(transportOf(net), net)
            kept.add(fresh)
            startRemote(fresh)
            // If the group id is not known yet, onReg2 registers this link together with the rest.
            groupId?.let(fresh::register)
        }
        remoteConnections = kept
        sortConnections()
    }

    /** Per-link `(name, alive)`. Safe off-queue. */
    fun linkStatuses(): List<Pair<String, Boolean>> {
        if (Thread.currentThread() == srtlaThread.get()) return snapshotLinkStatuses()
        return try {
            executor.submit(Callable { snapshotLinkStatuses() }).get(1, TimeUnit.SECONDS)
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun logStatistics() = execute {
        remoteConnections.forEach(RemoteConnection::logStatistics)
    }

    // Crew links are not supported on Android; these only log the call.
    fun addMoblink(host: String, port: Int, id: String, name: String) {
        Log.i(TAG, "srtla: addMoblink($name, $host:$port, $id) ignored — crew links not built on Android yet")
    }

    fun removeMoblink(host: String, port: Int) {
        Log.i(TAG, "srtla: removeMoblink($host:$port) ignored — crew links not built on Android yet")
    }

    /** Runs [task] on [executor]; dropped silently once the executor is shut down. */
    private fun execute(task: () -> Unit) {
        try {
            executor.execute {
                try {
                    task()
                } catch (e: Throwable) {
                    Log.e(TAG, "srtla: task failed", e)
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    // --- RemoteConnection events ---

    /** Delegate installed on every remote connection. */
    private val remoteDelegate = object : RemoteConnectionDelegate {
        override fun remoteConnectionOnSocketConnected(connection: RemoteConnection) {
            // Every link that connects before the group id arrives is probed, not just the first.
            if (state != State.WAIT_FOR_REMOTE_SOCKET_CONNECTED &&
                state != State.WAIT_FOR_PROBE
            ) return
            if (passThrough) {
                // No SRTLA handshake — payload flows straight through once the
                // socket is connected.
                startListener()
                return
            }
            connection.probe()
            setState(State.WAIT_FOR_PROBE)
        }

        override fun remoteConnectionOnRegNgp(connection: RemoteConnection) {
            // Only the first REG_NGP sends REG1; the state change makes later ones no-ops.
            if (state != State.WAIT_FOR_PROBE) return
            connection.sendSrtlaReg1()
            setState(State.WAIT_FOR_GROUP_ID)
        }

        override fun remoteConnectionOnReg2(groupId: ByteArray) {
            if (state != State.WAIT_FOR_GROUP_ID) return
            this@SrtlaClient.groupId = groupId
            // The group id goes to every link, including the one that received it.
            remoteConnections.forEach { it.register(groupId) }
            setState(State.WAIT_FOR_REGISTERED)
        }

        override fun remoteConnectionOnRegistered() {
            // The first registered link opens the listener; later registrations change nothing.
            if (state != State.WAIT_FOR_REGISTERED) return
            startListener()
        }

        override fun remoteConnectionPacketHandler(packet: ByteArray) {
            // Traffic from the server is counted as well as traffic sent to it.
            localListener?.sendPacket(packet)
            totalByteCount += packet.size
        }

        // Each sequence number is fanned out to every link, not only the one it came in on.
        override fun remoteConnectionOnSrtAck(sn: UInt) =
            remoteConnections.forEach { it.handleSrtAckSn(sn) }

        override fun remoteConnectionOnSrtNak(sn: UInt) =
            remoteConnections.forEach { it.handleSrtNakSn(sn) }

        override fun remoteConnectionOnSrtlaAck(sn: UInt) =
            remoteConnections.forEach { it.handleSrtlaAckSn(sn) }
    }

    private fun makeConnection(transport: LinkTransport?, network: Network?): RemoteConnection =
        RemoteConnection(transport, mpegtsPacketsPerPacket, network, 1.0f, executor)

    private fun transportOf(network: Network): LinkTransport {
        // A missing ConnectivityManager or a failing lookup classifies the link as OTHER.
        val caps = runCatching { connectivity?.getNetworkCapabilities(network) }.getOrNull()
            ?: return LinkTransport.OTHER
        // Order matters: a network reporting both Wi-Fi and cellular is classed as Wi-Fi.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> LinkTransport.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> LinkTransport.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> LinkTransport.ETHERNET
            else -> LinkTransport.OTHER
        }
    }

    /** Orders links cellular first, then Wi-Fi, then everything else. */
    private fun sortConnections() = remoteConnections.sortBy { connection ->
        when (connection.transport) {
            LinkTransport.CELLULAR -> 0
            LinkTransport.WIFI -> 1
            else -> 2
        }
    }

    private fun snapshotLinkStatuses(): List<Pair<String, Boolean>> =
        remoteConnections.map { connection ->
            val name = when (connection.transport) {
                // Ethernet is reported as "other".
                LinkTransport.CELLULAR -> "cellular"
                LinkTransport.WIFI -> "wifi"
                else -> "other"
            }
            // Uses the same threshold as selectRemoteConnection, so "alive" means eligible to
            // carry data.
            name to (connection.score() >= 0)
        }

    private fun startRemote(connection: RemoteConnection) {
        // The delegate is installed before start() and cleared after stop(), so a stopped link's
        // late events reach nobody.
        connection.delegate = remoteDelegate
        connection.start(host, port)
    }

    private fun stopRemote(connection: RemoteConnection) {
        connection.stop("Stopping stream")
        connection.delegate = null
    }

    // --- Local SRT listener events ---

    private fun startListener() {
        if (localListener != null) return
        val listener = LocalListener(executor)
        listener.onReady = ::handleLocalReady
        listener.onError = ::handleLocalError
        listener.packetHandler = ::handleLocalPacket
        localListener = listener
        listener.start()
        setState(State.WAIT_FOR_LOCAL_SOCKET_LISTENING)
    }

    private fun stopListener() {
        localListener?.let { l ->
            l.stop()
            // Handlers are cleared so events after stop do not reach this client.
            l.onReady = null
            l.onError = null
            l.packetHandler = null
        }
        localListener = null
    }

    private fun handleLocalReady(port: Int) {
        if (state != State.WAIT_FOR_LOCAL_SOCKET_LISTENING) return
        setState(State.RUNNING)
        onReady(port)
        // Once running, the connect timer must no longer tear the stream down.
        connectTimer.stop()
    }

    private fun handleLocalError(message: String) = onDisconnected(message)

    private fun onDisconnected(message: String) {
        // Already idle: the disconnect is not reported twice.
        if (state == State.IDLE) return
        // This only queues the teardown and shuts the executor down, so the client is unusable
        // afterwards.
        stop()
        onError(message)
        setState(State.IDLE)
    }

    // --- Data path ---

    private fun handleLocalPacket(packet: ByteArray) {
        // With no link scoring 0 or more, the packet is dropped.
        val conn = selectRemoteConnection() ?: return
        conn.sendSrtPacket(packet)
        if (isSrtDataPacket(packet)) {
            val now = System.nanoTime()
            // Flushes all links at most once per 15 ms, and only on data packets. For example,
            // with the last flush at 0 ms, packets at 10 and 16 ms flush only at 16 ms, and the
            // next flush needs a packet after 31 ms.
            if (now - latestFlushDataPacketsTimeNanos > FLUSH_DATA_PACKETS_NANOS) {
                latestFlushDataPacketsTimeNanos = now
                remoteConnections.forEach(RemoteConnection::flushDataPackets)
            }
        }
        totalByteCount += packet.size
    }

    /** Highest score wins; links with a negative score are never chosen. */
    private fun selectRemoteConnection(): RemoteConnection? {
        var best: RemoteConnection? = null
        // Starting at -1 with a strict comparison means a score of 0 or more is required, and ties
        // keep the earliest link in sorted order.
        var bestScore = -1
        for (c in remoteConnections) {
            val score = c.score()
            if (score > bestScore) {
                bestScore = score
                best = c
            }
        }
        return best
    }

    /**
     * States advance in declaration order; any failure returns to IDLE.
     */
    private enum class State {
        IDLE,
        WAIT_FOR_REMOTE_SOCKET_CONNECTED,
        WAIT_FOR_PROBE,
        WAIT_FOR_GROUP_ID,
        WAIT_FOR_REGISTERED,
        WAIT_FOR_LOCAL_SOCKET_LISTENING,
        RUNNING,
    }
}
