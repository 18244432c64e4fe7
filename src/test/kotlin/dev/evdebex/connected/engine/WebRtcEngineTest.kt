/*
 * Drives WebRtcEngine against a MockWebServer that acts as a WHIP endpoint. A POST gets a 201 with
 * a Location of /whip/s1 and an answer that echoes each offered m= line as recvonly. A DELETE gets
 * an empty 200, and any other method gets a 405. The test checks the offer's content type and
 * audio section. It then pumps the main looper until a LIVE stats report arrives, and expects stop
 * to DELETE the session at the Location path.
 */
package dev.evdebex.connected.engine

import android.os.Looper
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebRtcEngineTest {
    @Test
    fun `publishes over WHIP, goes LIVE, and stop deletes the session`() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.method) {
                "POST" -> {
                    // The body is read from a clone, so the recorded request still holds its full
                    // body for the assertion on the offer below.
                    val mLines = request.body.clone().readUtf8().lines().filter { it.startsWith("m=") }
                    MockResponse().setResponseCode(201).setHeader("Location", "/whip/s1")
                        .setBody("v=0\r\n" + mLines.joinToString("") { "$it\r\na=recvonly\r\n" })
                }
                "DELETE" -> MockResponse()
                else -> MockResponse().setResponseCode(405)
            }
        }
        server.start()
        val engine = WebRtcEngine(RuntimeEnvironment.getApplication())
        val stats = ArrayList<LinkStats>()
        engine.onStats = { stats += it }
        runBlocking { engine.start(StreamConfig(1280, 720, 30, 2500, ingestUrl = server.url("/whip").toString())) }

        val offer = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("application/sdp; charset=utf-8", offer.getHeader("Content-Type"))
        assertTrue(offer.body.readUtf8().contains("m=audio"))
        val deadline = System.currentTimeMillis() + 5_000
        // Idling the paused Robolectric main looper lets work posted to it run. The loop ends at
        // the first LIVE report or after 5 s, and the assertion below prints every collected
        // report if none was LIVE.
        while (stats.none { it.state == LinkState.LIVE } && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("stats: $stats", stats.any { it.state == LinkState.LIVE })

        engine.stop()
        val delete = server.takeRequest(5, TimeUnit.SECONDS)!!
        // The DELETE must target the path from the POST answer's Location header, not the /whip
        // ingest URL.
        assertEquals("DELETE /whip/s1", "${delete.method} ${delete.path}")
        server.shutdown()
    }
}
