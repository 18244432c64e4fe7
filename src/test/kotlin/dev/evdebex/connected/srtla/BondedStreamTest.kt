/*
 * Checks the bonded path. A relay with SRT and SRTLA listeners records what reaches it to a file.
 * SrtlaClient registers with the SRTLA port and reports, through onReady, a local UDP port that
 * SrtSocket connects to as its SRT server. Sixty muxed video frames sent through that socket must
 * be acknowledged and land in the recording. A second test checks that LocalListener can be
 * stopped and started again and still deliver datagrams.
 */
package dev.evdebex.connected.srtla

import dev.evdebex.connected.srt.MpegTsMuxer
import dev.evdebex.connected.srt.SrtSocket
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import relay.Relay
import relay.RelaySettings

@RunWith(RobolectricTestRunner::class)
class BondedStreamTest {
    private fun freePort() = DatagramSocket(0).use { it.localPort }

    @Test
    fun `SRT through SrtlaClient registers with the relay and reaches its SRT listener`() {
        val ts = File.createTempFile("bonded", ".ts").apply { deleteOnExit() }
        val relay = Relay(RelaySettings(bind = "127.0.0.1", httpPort = 0, srtPort = freePort(), srtlaPort = freePort(), recording = ts))
        relay.start()
        val ready = CompletableFuture<Int>()
        // networks returns an empty list, and linkStatuses below then shows a single link named
        // other. onError completes the future exceptionally, so get() rethrows at once instead of
        // waiting out its timeout.
        val client = SrtlaClient(networks = { emptyList() }, onReady = { ready.complete(it) }, onError = { ready.completeExceptionally(Exception(it)) })
        try {
            client.start("127.0.0.1", relay.settings.srtlaPort)
            // This local port is where SrtSocket connects.
            val localPort = ready.get(10, TimeUnit.SECONDS)
            assertEquals(listOf("other" to true), client.linkStatuses())

            val socket = SrtSocket()
            socket.connect("127.0.0.1", localPort, "publish:live", 200)
            val muxer = MpegTsMuxer().apply { onPackets = { socket.send(it) } }
            muxer.startSession()
            for (i in 0 until 60) {
                // Frames 0 and 30 are keyframes.
                muxer.writeVideo(ByteArray(8000) { it.toByte() }, i * 33_333L, isKeyframe = i % 30 == 0, paramSets = null)
                Thread.sleep(10)
            }
            // The pause gives packets and ACKs a second to cross the bonded path before stats are
            // read.
            Thread.sleep(1000)
            assertTrue(socket.stats()!!.pktRecvAckTotal > 0)
            socket.close()
        } finally {
            client.stop()
            relay.stop()
        }
        val bytes = ts.readBytes()
        // 60 frames of 8000 bytes make 480,000 bytes of payload, so more than 100,000 recorded
        // bytes shows a good share arrived. 0x47 is the TS sync byte.
        assertTrue("received ${bytes.size} bytes", bytes.size > 100_000)
        assertEquals(0x47, bytes[0].toInt())
    }

    @Test
    fun `the local listener receives again when started after a stop`() {
        val executor = Executors.newSingleThreadScheduledExecutor()
        val ports = LinkedBlockingQueue<Int>()
        val packet = CompletableFuture<ByteArray>()
        val listener = LocalListener(executor).apply { onReady = { ports.put(it) }; packetHandler = { packet.complete(it) } }
        listener.start()
        // The stop comes right after the first start, before anything is received.
        listener.stop()
        listener.start()
        // Any port reported by the first start is discarded; the port from the restart is the one
        // that must receive.
        ports.poll(5, TimeUnit.SECONDS)
        val port = ports.poll(5, TimeUnit.SECONDS)!!
        DatagramSocket().use { it.send(DatagramPacket(byteArrayOf(1, 2, 3), 3, InetAddress.getLoopbackAddress(), port)) }
        assertArrayEquals(byteArrayOf(1, 2, 3), packet.get(5, TimeUnit.SECONDS))
        listener.stop()
        executor.shutdown()
    }
}
