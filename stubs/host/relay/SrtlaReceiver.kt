// Part of the relay stand-in: the SRTLA receiver. Links register into groups (REG1 → REG2 with the
// group id, REG2 → REG3, or REG_NGP for an unknown group); each group's SRT packets go on to the SRT
// listener over one UDP socket, and the listener's answers come back over the group's links.
package relay

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class SrtlaReceiver(private val listenPort: Int, private val srtPort: Int) {
    private val socket = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(listenPort)) }
    private val groups = ConcurrentHashMap<String, Group>()
    private val linkGroups = ConcurrentHashMap<SocketAddress, Group>()
    private val random = SecureRandom()
    @Volatile private var running = false

    private inner class Group(val id: ByteArray) {
        val links = ConcurrentHashMap<SocketAddress, MutableList<Int>>()
        @Volatile var lastLink: SocketAddress? = null
        val srt = DatagramSocket().apply { connect(InetAddress.getLoopbackAddress(), srtPort) }

        init {
            thread(isDaemon = true, name = "srtla-group") {
                val buf = ByteArray(RECEIVE_SIZE)
                while (running && !srt.isClosed) {
                    val p = DatagramPacket(buf, buf.size)
                    try { srt.receive(p) } catch (_: Exception) { if (srt.isClosed) break else continue }
                    val data = p.data.copyOf(p.length)
                    // SRT ACKs go over every link, so each one learns what arrived; the rest over the last used.
                    val targets = if (data.size >= 2 && u16(data, 0) == 0x8002) links.keys.toList() else listOfNotNull(lastLink)
                    targets.forEach { send(data, it) }
                }
            }
        }
    }

    fun start() {
        running = true
        thread(isDaemon = true, name = "srtla-receiver") {
            val buf = ByteArray(RECEIVE_SIZE)
            while (running) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (_: Exception) { if (!running) break else continue }
                runCatching { handle(p.data.copyOf(p.length), p.socketAddress) }
            }
        }
    }

    fun stop() {
        running = false
        socket.close()
        groups.values.forEach { it.srt.close() }
    }

    private fun handle(data: ByteArray, from: SocketAddress) {
        if (data.size < 2) return
        when (u16(data, 0)) {
            KEEPALIVE -> send(data, from)
            REG1 -> if (data.size >= 2 + ID_SIZE) {
                val id = data.copyOfRange(2, 2 + ID_SIZE / 2) + ByteArray(ID_SIZE / 2).also(random::nextBytes)
                // Groups and their links are never expired or capped here, unlike the srtla_rec
                // receiver, which drops groups and links that go quiet and limits how many it
                // keeps.
                groups[key(id)] = Group(id)
                send(packet(REG2, id), from)
            }
            REG2 -> {
                val group = if (data.size >= 2 + ID_SIZE) groups[key(data.copyOfRange(2, 2 + ID_SIZE))] else null
                if (group == null) {
                    send(packet(REG_NGP), from)
                } else {
                    linkGroups.remove(from)?.links?.remove(from)
                    group.links[from] = ArrayList()
                    linkGroups[from] = group
                    send(packet(REG3), from)
                }
            }
            else -> {
                val group = linkGroups[from] ?: return
                group.lastLink = from
                // An SRT data packet (top bit clear) is acknowledged to its link, ten at a time.
                if (data[0].toInt() and 0x80 == 0 && data.size >= 4) {
                    val pending = group.links[from] ?: return
                    pending += (u16(data, 0) shl 16) or u16(data, 2)
                    if (pending.size >= ACK_BATCH) {
                        val ack = ByteArray(4 + 4 * pending.size)
                        ack[0] = (ACK ushr 8).toByte()
                        pending.forEachIndexed { i, sn -> for (b in 0..3) ack[4 + 4 * i + b] = (sn ushr (24 - 8 * b)).toByte() }
                        pending.clear()
                        send(ack, from)
                    }
                }
                group.srt.send(DatagramPacket(data, data.size))
            }
        }
    }

    private fun send(data: ByteArray, to: SocketAddress) {
        runCatching { socket.send(DatagramPacket(data, data.size, to)) }
    }

    private fun packet(type: Int, id: ByteArray? = null) =
        byteArrayOf((type ushr 8).toByte(), type.toByte()) + (id ?: ByteArray(0))

    private fun key(id: ByteArray) = id.joinToString("") { "%02x".format(it) }
    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    private companion object {
        const val ID_SIZE = 256
        const val RECEIVE_SIZE = 65536
        const val ACK_BATCH = 10
        const val KEEPALIVE = 0x9000
        const val ACK = 0x9100
        const val REG1 = 0x9200
        const val REG2 = 0x9201
        const val REG3 = 0x9202
        const val REG_NGP = 0x9211
    }
}
