/*
 * Runs the srt-live-transmit tool as an SRT listener that writes what it receives to a temp file.
 * SrtSocket connects to it, retrying while the process starts, and 30 video and 30 audio frames
 * are pushed through MpegTsMuxer. The test checks that stats is null before connect and after
 * close, and that the send and ACK counters move. It also checks that the listener exits once the
 * caller closes, and that the file holds a PAT, a PMT and enough video packets.
 */
package dev.evdebex.connected.srt

import java.io.File
import java.net.DatagramSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** SRT as SrtEngine uses it: MpegTsMuxer output through SrtSocket to srt-live-transmit. */
class SrtSocketTest {
    @Test
    fun `muxed MPEG-TS reaches an SRT listener and stats come back`() {
        val port = DatagramSocket(0).use { it.localPort }
        val received = File.createTempFile("srt", ".ts").apply { deleteOnExit() }
        // The listener writes received data to its standard output, which is redirected into the
        // temp file; its error output is discarded.
        val listener = ProcessBuilder("srt-live-transmit", "-a:no", "srt://127.0.0.1:$port?mode=listener&latency=200", "file://con")
            .redirectOutput(received).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val socket = SrtSocket()
            assertNull(socket.stats())
            var connected = false
            // Up to 20 attempts 200 ms apart give the listener about 4 s to bind.
            for (attempt in 1..20) {
                connected = runCatching { socket.connect("127.0.0.1", port, "publish:live", 200) }.isSuccess
                if (connected) break
                Thread.sleep(200)
            }
            assertTrue("connected", connected)
            val muxer = MpegTsMuxer()
            muxer.onPackets = { socket.send(it) }
            muxer.startSession()
            for (i in 0 until 30) {
                // Video frames are 33,333 µs apart, about 30 per second. Audio frames are 21,333
                // µs apart, the length of 1024 samples at 48 kHz.
                muxer.writeVideo(ByteArray(3000) { it.toByte() }, i * 33_333L, isKeyframe = i == 0, paramSets = null)
                muxer.writeAudio(ByteArray(200), i * 21_333L, 48_000, 1)
                Thread.sleep(10)
            }
            // The pause gives ACKs time to come back before the counters are read.
            Thread.sleep(600)
            val stats = socket.stats()!!
            assertTrue("sent ${stats.pktSentTotal}", stats.pktSentTotal >= 30)
            assertTrue("acks", stats.pktRecvAckTotal > 0)
            socket.close()
            assertNull(socket.stats())
            // The listener process must exit within 10 s of the caller closing.
            assertTrue(listener.waitFor(10, TimeUnit.SECONDS))
        } finally {
            listener.destroy()
        }
        // The file is cut to whole packets because tsPackets rejects a partial trailing packet.
        val ts = tsPackets(received.readBytes().let { it.copyOf(it.size / 188 * 188) })
        assertEquals(listOf(0, 0x0FFF), ts.take(2).map { it.pid })
        // A 3000-byte frame plus its 14-byte PES header needs 17 packets. More than 480 video
        // packets therefore means most of the 30 frames arrived.
        assertTrue(ts.count { it.pid == 0x100 } > 30 * 16)
    }
}
