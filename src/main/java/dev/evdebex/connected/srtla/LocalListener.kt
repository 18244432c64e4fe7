package dev.evdebex.connected.srtla

import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService

private const val RECEIVE_BUFFER_SIZE = 65536
private const val TAG = "Connected"

/** Datagram loopback listener receiving packets from the local client. */
class LocalListener(private val executor: ScheduledExecutorService) {
    /** Receives each datagram from the local client. */
    var packetHandler: ((ByteArray) -> Unit)? = null
    /** Called with the chosen local port to connect the client to. */
    var onReady: ((Int) -> Unit)? = null
    /** Reports a listener failure. */
    var onError: ((String) -> Unit)? = null

    @Volatile private var closed = false
    private var channel: DatagramChannel? = null
    private var clientAddress: SocketAddress? = null

    /** Opens the loopback listener on an ephemeral port. */
    fun start() {
        val channel: DatagramChannel
        val port: Int
        try {
            channel = DatagramChannel.open()
            // Port 0 lets the system pick a free port, and binding to loopback keeps the listener
            // reachable only from this device.
            channel.socket().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            port = channel.socket().localPort
        } catch (e: Exception) {
            Log.e(TAG, "srtla: local: Failed to create listener with error $e")
            post { onError?.invoke("failed to create listener") }
            return
        }
        this.channel = channel
        closed = false
        // The reader gets the channel as a parameter, so stop() clearing the field does not affect
        // a running loop. The daemon flag keeps the blocking receive from holding the process
        // open.
        Thread({ runReader(channel) }, "SrtlaLocalListener").apply {
            isDaemon = true
            start()
        }
        // Posted after the reader starts, so a client told this port can already be received.
        post { onReady?.invoke(port) }
    }

    /** Stops the listener and clears the bound client. */
    fun stop() {
        // Set before closing so the reader's resulting receive exception ends the loop quietly
        // instead of raising onError.
        closed = true
        runCatching { channel?.close() }
        channel = null
        clientAddress = null
    }

    /** Sends [packet] to the most recently seen local client. */
    fun sendPacket(packet: ByteArray) {
        val client = clientAddress ?: return
        val channel = channel ?: return
        try {
            channel.send(ByteBuffer.wrap(packet), client)
        } catch (e: Exception) {
            Log.w(TAG, "srtla: local: Local send error: $e")
        }
    }

    /** Runs the blocking receive loop. */
    private fun runReader(channel: DatagramChannel) {
        val buffer = ByteBuffer.allocateDirect(RECEIVE_BUFFER_SIZE)
        while (!closed) {
            try {
                buffer.clear()
                // A null sender means nothing was received, so the loop tries again.
                val sender = channel.receive(buffer) ?: continue
                buffer.flip()
                // Empty datagrams are dropped and do not update the client address.
                if (!buffer.hasRemaining()) continue
                val packet = ByteArray(buffer.remaining())
                buffer.get(packet)
                post {
                    // Replies always go to whichever sender was seen last.
                    clientAddress = sender
                    if (packetHandler != null) {
                        packetHandler?.invoke(packet)
                    } else {
                        Log.w(TAG, "srtla: local: Discarding local packet.")
                    }
                }
            } catch (e: Exception) {
                // A reader of an earlier start ends quietly too: its channel is closed.
                if (closed || !channel.isOpen) break
                Log.i(TAG, "srtla: local: Local error $e")
                post { onError?.invoke("bad network state") }
                break
            }
        }
    }

    /** Schedules a task on the shared executor, ignoring rejection after shutdown. */
    private fun post(block: () -> Unit) {
        try {
            // Exceptions from a task are caught and logged here rather than left to the executor.
            executor.execute {
                try {
                    block()
                } catch (t: Throwable) {
                    Log.e(TAG, "srtla: local: task failed", t)
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }
}
