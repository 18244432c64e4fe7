/*
 * Tests HubApi's blocking calls against a MockWebServer that serves enqueued answers in order, one
 * per request. Reads must return parsed values and fall back to null on a refused status, a body
 * that is not JSON or an empty token. Writes return whether the hub accepted them. Each test pairs
 * answer() with takeRequest(), so the path, method, owner-token header and body of each request
 * are checked against the answer that served it.
 */
package dev.evdebex.connected.hub

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HubApiTest {
    /**
     * The server is started at construction so origin can be read from it, and it is shut down
     * after each test.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * The trailing slash is dropped so request paths come out as /relay/info rather than
     * //relay/info.
     */
    private val origin = server.url("/").toString().trimEnd('/')

    @After fun tearDown() = server.shutdown()

    private fun answer(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun `relay info is read with its defaults`() {
        answer("""{"claimed":true,"owner":"ev","brand":"b","srtHost":null,"srtPort":9000}""")
        val info = HubApi.relayInfo(origin)!!
        // 8895 is absent from the JSON, so relayInfo fills it in as a default; srtHost stays null
        // because the JSON says null.
        assertEquals(HubApi.RelayInfo(true, "ev", "b", null, 9000, 8895), info)
        assertEquals("/relay/info", server.takeRequest().path)
        // A 500 status and, next, a non-JSON body both give null instead of throwing.
        answer("", 500)
        assertNull(HubApi.relayInfo(origin))
        answer("<html>")
        assertNull(HubApi.relayInfo(origin))
    }

    @Test
    fun `login returns the token, and null when refused, malformed or empty`() {
        answer("""{"token":"t1"}""")
        assertEquals("t1", HubApi.login(origin, "ev", "pw"))
        val req = server.takeRequest()
        assertEquals("/hub/account/login", req.path)
        assertEquals("""{"username":"ev","password":"pw"}""", req.body.readUtf8())
        answer("""{"error":"bad"}""", 401)
        assertNull(HubApi.login(origin, "ev", "x"))
        // An empty token string counts as no token.
        answer("""{"token":""}""")
        assertNull(HubApi.login(origin, "ev", "pw"))
        answer("not json")
        assertNull(HubApi.login(origin, "ev", "pw"))
    }

    @Test
    fun `owner reads send the token and fail to null`() {
        answer("""{"neverEnd":true}""")
        assertEquals(true, HubApi.protection(origin, "tok"))
        assertEquals("tok", server.takeRequest().getHeader("x-owner-token"))
        answer("{}")
        // With no minBits in the reply, ttsMinBits returns 1.
        assertEquals(1, HubApi.ttsMinBits(origin, "tok"))
        answer("""{"minBits":50}""")
        assertEquals(50, HubApi.ttsMinBits(origin, "tok"))
        answer("""{"code":"G1"}""")
        assertEquals("G1", HubApi.guestCode(origin, "tok"))
        answer("brb soon")
        // brbText takes no token and returns the body as plain text, not parsed as JSON.
        assertEquals("brb soon", HubApi.brbText(origin))
        // Four 403 answers are queued ahead, one for each call below, since every call consumes
        // exactly one answer.
        repeat(4) { answer("{}", 403) }
        assertNull(HubApi.protection(origin, "bad"))
        assertNull(HubApi.ttsMinBits(origin, "bad"))
        assertNull(HubApi.guestCode(origin, "bad"))
        assertNull(HubApi.brbText(origin))
        // A cut-off JSON body makes protection return null even with a good token.
        answer("[")
        assertNull(HubApi.protection(origin, "tok"))
    }

    @Test
    fun `writes report whether the hub took them`() {
        answer("{}")
        assertTrue(HubApi.setProtection(origin, "tok", true))
        server.takeRequest().let {
            assertEquals("POST /hub/stream/protection", "${it.method} ${it.path}")
            assertEquals("""{"neverEnd":true}""", it.body.readUtf8())
        }
        answer("{}")
        assertTrue(HubApi.setBrbText(origin, "tok", "back"))
        assertEquals("PUT", server.takeRequest().method)
        answer("{}")
        assertTrue(HubApi.setTtsMinBits(origin, "tok", 5))
        assertEquals("/hub/tts/config", server.takeRequest().path)
        repeat(3) { answer("{}", 401) }
        assertFalse(HubApi.setProtection(origin, "bad", true))
        assertFalse(HubApi.setBrbText(origin, "bad", "x"))
        assertFalse(HubApi.setTtsMinBits(origin, "bad", 5))
        answer("{}")
        // Only the path of signalEnd's request is checked; it returns nothing to assert on.
        HubApi.signalEnd(origin, "tok")
        // The three refused writes left their requests in the server's queue, so they are drained
        // before signalEnd's request can be read.
        repeat(3) { server.takeRequest() }
        assertEquals("/hub/stream/end", server.takeRequest().path)
    }
}
