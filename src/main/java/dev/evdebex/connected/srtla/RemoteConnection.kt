package dev.evdebex.connected.srtla

import android.net.Network
import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService

// Timing and congestion-window parameters for remote connections.
private const val CONNECT_PACE_MILLIS = 1000L
private const val CONNECT_TIMEOUT_MILLIS = 5000L
private const val DATA_PACKETS_FLUSH_COUNT = 15
private const val KEEPALIVE_INTERVAL_MILLIS = 1000L
/**
 * 65536 bytes is enough for any UDP datagram payload.
 */
private const val RECEIVE_BUFFER_SIZE = 65536
/**
 * Five seconds, the same span as CONNECT_TIMEOUT_MILLIS, expressed in nanoseconds.
 */
private const val RECEIVE_TIMEOUT_NANOS = 5_000_000_000L
private const val TAG = "Connected"
private const val WINDOW_DECREMENT = 100
private const val WINDOW_DEFAULT = 20
private const val WINDOW_INCREMENT = 30
private const val WINDOW_MAXIMUM = 60
private const val WINDOW_MINIMUM = 1
private const val WINDOW_MULTIPLY = 1000
private const val WINDOW_STABLE_MAXIMUM = 20
private const val WINDOW_STABLE_MINIMUM = 10

/**
 * One SRTLA link: a UDP socket (bound to [network] when there is one) to the relay's SRTLA port.
 *
 * Registration: socket connected → [probe] (REG2 with a throwaway id, answered REG_NGP) →
 * [sendSrtlaReg1] (our half of the id) → REG2 (the full group id) → [register] → REG3.
 * Data goes out in batches of [DATA_PACKETS_FLUSH_COUNT]; the link's congestion window shrinks
 * on NAKs of packets it carried and grows on their SRTLA ACKs, and [score] is window per packet
 * in flight, negative while the link cannot carry data.
 *
 * Everything but the socket's blocking reader runs on [executor], as do all delegate callbacks.
 */
class RemoteConnection(
    val transport: LinkTransport?,
    private val mpegtsPacketsPerPacket: Int,
    val network: Network?,
    private val priority: Float,
    private val executor: ScheduledExecutorService,
) {
    var delegate: RemoteConnectionDelegate? = null

    private enum class State { IDLE, SOCKET_CONNECTED, REGISTERING, REGISTERED }

    private var state = State.IDLE
    private var host = ""
    private var port = 0
    private var channel: DatagramChannel? = null
    private val paceTimer = SimpleTimer(executor)
    private val keepaliveTimer = SimpleTimer(executor)
    private var connectStartedNanos = 0L
    private var lastReceivedNanos = 0L
    /** The last handshake packet sent and when, resent each pace tick until answered. */
    private var pendingHandshake: ByteArray? = null
    private var pendingSentNanos = 0L
    private var reg1Id: ByteArray? = null
    private var groupId: ByteArray? = null

    private var windowSize = WINDOW_DEFAULT * WINDOW_MULTIPLY
    private val packetsInFlight = LinkedHashSet<UInt>()
    private val dataPackets = ArrayList<ByteArray>()

    private var packetsSent = 0L
    private var bytesSent = 0L
    private var packetsReceived = 0L
    private var naks = 0L

    fun start(host: String, port: Int) {
        this.host = host
        this.port = port
        openSocket()
        paceTimer.startPeriodic(CONNECT_PACE_MILLIS, ::paceTick)
        keepaliveTimer.startPeriodic(KEEPALIVE_INTERVAL_MILLIS, ::keepaliveTick)
    }

    fun stop(reason: String) {
        Log.i(TAG, "srtla: ${name()}: stop: $reason")
        paceTimer.stop()
        keepaliveTimer.stop()
        closeSocket()
        state = State.IDLE
    }

    /** Asks the relay about a made-up group; its REG_NGP answer shows that this link reaches it. */
    fun probe() = sendHandshake(idPacket(SrtlaPacketType.REG2, randomBytes(SRTLA_GROUP_ID_SIZE)))

    /** REG1 carries our random half of the group id; the relay fills in the other half. */
    fun sendSrtlaReg1() {
        val id = randomBytes(SRTLA_GROUP_ID_SIZE / 2)
        reg1Id = id
        sendHandshake(idPacket(SrtlaPacketType.REG1, id))
    }

    /** Joins this link to [groupId] (REG2); the relay confirms with REG3. */
    fun register(groupId: ByteArray) {
        this.groupId = groupId
        if (channel == null) return
        state = State.REGISTERING
        sendHandshake(idPacket(SrtlaPacketType.REG2, groupId))
    }

    /** A registration packet: its type, then [id] in a group-id-sized field. */
    private fun idPacket(type: Int, id: ByteArray) =
        createSrtlaPacket(type, 2 + SRTLA_GROUP_ID_SIZE).also { id.copyInto(it, 2) }

    fun sendSrtPacket(packet: ByteArray) {
        if (!isSrtDataPacket(packet)) {
            send(packet)
            return
        }
        packetsInFlight.add(getSrtSequenceNumber(packet))
        dataPackets.add(packet)
        if (dataPackets.size >= DATA_PACKETS_FLUSH_COUNT) flushDataPackets()
    }

    fun flushDataPackets() {
        for (p in dataPackets) send(p)
        dataPackets.clear()
    }

    /** Negative while not registered; otherwise the free share of the window, scaled by priority. */
    fun score(): Int {
        if (state != State.REGISTERED) return -1
        return (priority * windowSize / (packetsInFlight.size + 1)).toInt()
    }

    /** An SRT ACK: every packet before [sn] has arrived, whichever link carried it. */
    fun handleSrtAckSn(sn: UInt) {
        packetsInFlight.removeAll { isSrtSnAcked(it, sn) }
    }

    /** An SRT NAK: a packet this link carried was lost, so the window shrinks. */
    fun handleSrtNakSn(sn: UInt) {
        if (!packetsInFlight.remove(sn)) return
        naks++
        windowSize = (windowSize - WINDOW_DECREMENT).coerceAtLeast(WINDOW_MINIMUM * WINDOW_MULTIPLY)
    }

    /** An SRTLA ACK: the relay got [sn]; a link that keeps its window full may grow it. */
    fun handleSrtlaAckSn(sn: UInt) {
        if (!packetsInFlight.remove(sn)) return
        if (packetsInFlight.size * WINDOW_MULTIPLY > windowSize) {
            windowSize = (windowSize + WINDOW_INCREMENT).coerceAtMost(WINDOW_MAXIMUM * WINDOW_MULTIPLY)
        }
    }

    fun logStatistics() {
        Log.i(TAG, "srtla: ${name()}: state $state, window $windowSize, in flight ${packetsInFlight.size}, " +
            "sent $packetsSent packets / $bytesSent bytes, received $packetsReceived, NAKs $naks")
    }

    private fun name() = transport?.name?.lowercase() ?: "srt"

    private fun openSocket() {
        try {
            val ch = DatagramChannel.open()
            network?.bindSocket(ch.socket())
            ch.connect(InetSocketAddress(network?.getByName(host) ?: InetAddress.getByName(host), port))
            channel = ch
            Thread({ runReader(ch) }, "SrtlaRemote").apply { isDaemon = true; start() }
        } catch (e: Exception) {
            Log.w(TAG, "srtla: ${name()}: connect failed: $e")
            return
        }
        connectStartedNanos = System.nanoTime()
        lastReceivedNanos = connectStartedNanos
        state = State.SOCKET_CONNECTED
        // Posted, so the client has finished its own start before it hears of the socket.
        executor.execute {
            delegate?.remoteConnectionOnSocketConnected(this)
            // A link that (re)connects after the group exists joins it by itself.
            groupId?.let(::register)
        }
    }

    private fun closeSocket() {
        runCatching { channel?.close() }
        channel = null
        pendingHandshake = null
        packetsInFlight.clear()
        dataPackets.clear()
    }

    /** Reconnects a link that is gone or silent, and resends an unanswered handshake packet. */
    private fun paceTick() {
        val now = System.nanoTime()
        when {
            channel == null -> openSocket()
            state != State.REGISTERED && now - connectStartedNanos > CONNECT_TIMEOUT_MILLIS * 1_000_000 ||
                state == State.REGISTERED && now - lastReceivedNanos > RECEIVE_TIMEOUT_NANOS -> {
                Log.i(TAG, "srtla: ${name()}: no answer from the relay, reconnecting")
                closeSocket()
                state = State.IDLE
                openSocket()
            }
            state != State.REGISTERED && now - pendingSentNanos >= CONNECT_PACE_MILLIS * 1_000_000 ->
                pendingHandshake?.let(::send)
        }
    }

    /** Keeps a registered link alive; an idle link's window settles into the stable range. */
    private fun keepaliveTick() {
        if (state != State.REGISTERED) return
        send(createSrtlaPacket(SrtlaPacketType.KEEPALIVE, 2))
        if (packetsInFlight.isEmpty()) {
            windowSize = windowSize.coerceIn(WINDOW_STABLE_MINIMUM * WINDOW_MULTIPLY, WINDOW_STABLE_MAXIMUM * WINDOW_MULTIPLY)
        }
    }

    private fun sendHandshake(packet: ByteArray) {
        pendingHandshake = packet
        pendingSentNanos = System.nanoTime()
        send(packet)
    }

    private fun send(packet: ByteArray) {
        val ch = channel ?: return
        try {
            ch.write(ByteBuffer.wrap(packet))
            packetsSent++
            bytesSent += packet.size
        } catch (e: Exception) {
            Log.w(TAG, "srtla: ${name()}: send failed: $e")
        }
    }

    private fun runReader(ch: DatagramChannel) {
        val buffer = ByteBuffer.allocate(RECEIVE_BUFFER_SIZE)
        while (ch.isOpen) {
            try {
                buffer.clear()
                ch.receive(buffer) ?: continue
                buffer.flip()
                if (buffer.remaining() < 2) continue
                val packet = ByteArray(buffer.remaining()).also { buffer.get(it) }
                executor.execute { if (channel === ch) handlePacket(packet) }
            } catch (_: RejectedExecutionException) {
                break
            } catch (e: Exception) {
                // A refused datagram (nothing listening yet) is not the end of the link.
                if (!ch.isOpen) break
                if (e !is java.net.PortUnreachableException) Log.d(TAG, "srtla: ${name()}: receive: $e")
                Thread.sleep(CONNECT_PACE_MILLIS / 10)
            }
        }
    }

    private fun handlePacket(packet: ByteArray) {
        lastReceivedNanos = System.nanoTime()
        packetsReceived++
        val d = delegate ?: return
        val type = getSrtControlPacketType(packet)
        if (!isSrtDataPacket(packet) && isSrtlaPacketType(type)) {
            when (type) {
                SrtlaPacketType.REG_NGP -> { pendingHandshake = null; d.remoteConnectionOnRegNgp(this) }
                SrtlaPacketType.REG2 -> {
                    val id = reg1Id ?: return
                    if (packet.size < 2 + SRTLA_GROUP_ID_SIZE) return
                    val group = packet.copyOfRange(2, 2 + SRTLA_GROUP_ID_SIZE)
                    // Only an answer to our own REG1 carries our half of the id.
                    if (!group.copyOf(id.size).contentEquals(id)) return
                    pendingHandshake = null
                    d.remoteConnectionOnReg2(group)
                }
                SrtlaPacketType.REG3 -> {
                    pendingHandshake = null
                    state = State.REGISTERED
                    d.remoteConnectionOnRegistered()
                }
                SrtlaPacketType.ACK -> {
                    var i = 4
                    while (i + 4 <= packet.size) { d.remoteConnectionOnSrtlaAck(packet.getUInt32Be(i)); i += 4 }
                }
                SrtlaPacketType.REG_ERR, SrtlaPacketType.REG_NAK ->
                    Log.w(TAG, "srtla: ${name()}: registration refused (0x${type.toString(16)})")
            }
            return
        }
        if (!isSrtDataPacket(packet) && packet.size >= 20) {
            when (type) {
                SrtPacketType.ACK -> d.remoteConnectionOnSrtAck(getSrtSequenceNumber(packet, 16))
                SrtPacketType.NAK -> processSrtNak(packet, d::remoteConnectionOnSrtNak)
            }
        }
        d.remoteConnectionPacketHandler(packet)
    }
}
