/*
 * Starts SrtEngine on a Robolectric back camera, aimed at a UDP port where nothing listens yet,
 * and waits for the log line of a failed first connect. It then starts a relay whose SRT listener
 * binds that port and records to a file. The engine must reconnect by itself, and the recording
 * must begin with a PAT and a PMT.
 */
package dev.evdebex.connected.srt

import dev.evdebex.connected.engine.StreamConfig
import host.RunApp
import java.io.File
import java.net.DatagramSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import relay.Relay
import relay.RelaySettings

@RunWith(RobolectricTestRunner::class)
class SrtEngineTest {
    /**
     * Binds port 0 to learn a free UDP port number, then closes the socket so the number can be
     * handed to the engine or the relay.
     */
    private fun freePort() = DatagramSocket(0).use { it.localPort }

    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        // Polls every 50 ms; check() throws IllegalStateException with the message once 15 s have
        // passed.
        while (!check()) { check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }; Thread.sleep(50) }
    }

    @Test
    fun `a stream whose first connect fails starts once a reconnect gets through`() {
        val app = RuntimeEnvironment.getApplication()
        RunApp.setEglConstants()
        RunApp.addBackCamera(app, "0", 4.3f)
        val port = freePort()
        val engine = SrtEngine(app, CameraGlSource(), HevcEncoder(1280, 720, 30, 4_000_000), MicAacEncoder())
        engine.start(StreamConfig(1280, 720, 30, 4000), SrtEngine.Target("127.0.0.1", port, 200, false, null))
        // The wait matches the exact text the engine logs for a failed first connect.
        waitFor("the first connect to fail") { ShadowLog.getLogs().any { it.msg == "srt reconnect: initial connect failed" } }

        val ts = File.createTempFile("late", ".ts").apply { deleteOnExit() }
        // srtPort is the port the engine was already aimed at, so the relay appears where the
        // engine keeps retrying.
        val relay = Relay(RelaySettings(bind = "127.0.0.1", httpPort = 0, srtPort = port, srtlaPort = freePort(), recording = ts))
        relay.start()
        try {
            // The session's PAT and PMT: the muxer and encoders started.
            waitFor("the stream") { ts.length() >= 2 * 188 }
        } finally {
            engine.stop()
            relay.stop()
        }
        // Only the first two packets are checked, which is all the 2 × 188 bytes waited for
        // guarantee.
        assertEquals(listOf(0, 0x0FFF), tsPackets(ts.readBytes()).take(2).map { it.pid })
    }
}
