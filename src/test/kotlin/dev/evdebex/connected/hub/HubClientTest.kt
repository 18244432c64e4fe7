/*
 * Runs HubClient against a MockWebServer that upgrades each connection to a WebSocket. Text the
 * client sends lands in fromClient, the server end of each socket lands in sockets, and every
 * client callback lands in events. The tests check three things: the join message, which carries
 * the token in preference to the code; typed events, with incomplete ones dropped; and
 * reconnection after the server closes the socket. For the reconnect, Robolectric's paused clock
 * must be advanced before the client retries, and the client must resend its voice setting.
 */
package dev.evdebex.connected.hub

import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class HubClientTest {
    private val server = MockWebServer().apply { start() }
    /**
     * These are blocking queues so the test thread can wait with poll timeouts for work done on
     * OkHttp's threads.
     */
    private val fromClient = LinkedBlockingQueue<String>()
    private val sockets = LinkedBlockingQueue<WebSocket>()
    private val events = LinkedBlockingQueue<Any>()

    @After fun tearDown() { runCatching { server.shutdown() } }

    /**
     * Each enqueued upgrade serves exactly one connection, so a test queues one for every connect
     * or reconnect it expects.
     */
    private fun acceptSocket() = server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) { fromClient.add(text) }
    }))

    /**
     * The server's http URL becomes a ws URL for HubClient. Every callback feeds the single events
     * queue so their order can be asserted, and cancel ids get a cancel: prefix to tell them
     * apart.
     */
    private fun client(code: String, token: String) = HubClient(server.url("/hub/ws").toString().replace("http", "ws"), code, token, "phone").apply {
        onChat = { events.add(it) }
        onAlert = { events.add(it) }
        onDonation = { events.add(it) }
        onTtsSpeak = { events.add(it) }
        onTtsCancel = { events.add("cancel:$it") }
    }

    /**
     * This throws if no message arrives within 5 s, and each call consumes the client's next
     * message in arrival order.
     */
    private fun next() = JSONObject(fromClient.poll(5, TimeUnit.SECONDS)!!)

    @Test
    fun `joins with the token over the code, and with the code when there is no token`() {
        acceptSocket(); acceptSocket()
        val c = client("CODE", "TOKEN").apply { connect() }
        next().let {
            assertEquals("join", it.getString("type"))
            assertEquals("TOKEN", it.getString("token"))
            // When a token is given, the code is left out entirely rather than sent empty.
            assertFalse(it.has("code"))
        }
        c.close()
        // This second client has an empty token and is served by the second queued upgrade.
        client("CODE", "").apply { connect() }.also { assertEquals("CODE", next().getString("code")) }.close()
    }

    @Test
    fun `events are dispatched and those missing a field are dropped`() {
        acceptSocket()
        val c = client("", "T").apply { connect() }
        // The join is discarded so later next() calls see only messages sent after it.
        next()
        val ws = sockets.poll(5, TimeUnit.SECONDS)!!
        ws.send("""{"type":"chat","event":{"id":"1","user":"amy","text":"hi"}}""")
        // This chat lacks user and the next donation lacks amountCents; neither of them, nor the
        // non-JSON text below, may reach events.
        ws.send("""{"type":"chat","event":{"id":"2","text":"no user"}}""")
        ws.send("""{"type":"donation","event":{"id":"3","donor":"bo","currency":"usd"}}""")
        ws.send("""{"type":"donation","event":{"id":"4","donor":"bo","amountCents":500,"currency":"usd"}}""")
        ws.send("""{"type":"alert","event":{"id":"5","kind":"follow","user":"cy"}}""")
        ws.send("""{"type":"tts.speak","item":{"id":"6","text":"hello","sayUser":null}}""")
        ws.send("""{"type":"tts.cancel","id":"6"}""")
        ws.send("not json")
        // The ChatEvent's third field and the AlertEvent's fourth are null because those messages
        // do not carry them.
        assertEquals(HubClient.ChatEvent("1", "amy", null, "hi"), events.poll(5, TimeUnit.SECONDS))
        assertEquals(HubClient.DonationEvent("4", "bo", 500, "usd", null), events.poll(5, TimeUnit.SECONDS))
        assertEquals(HubClient.AlertEvent("5", "follow", "cy", null), events.poll(5, TimeUnit.SECONDS))
        assertEquals(HubClient.TtsSpeakItem("6", "hello", null), events.poll(5, TimeUnit.SECONDS))
        assertEquals("cancel:6", events.poll(5, TimeUnit.SECONDS))
        // ttsDone sends a message back to the hub carrying the item's id.
        c.ttsDone("6")
        assertEquals("6", next().getString("id"))
        c.close()
    }

    @Test
    fun `reconnects after the hub drops the socket and replays the voice state`() {
        acceptSocket()
        val c = client("", "T").apply { connect() }
        next()
        // The voice state is set before the drop so the test can check that the reconnect resends
        // it after its join.
        c.setVoice(true)
        assertEquals(true, next().getBoolean("enabled"))
        // The second upgrade must be queued before the drop, or the reconnect would find no
        // WebSocket answer.
        acceptSocket()
        // The server end closes the first socket, which the client sees as the hub dropping it.
        sockets.poll(5, TimeUnit.SECONDS)!!.close(1011, "gone")
        // The reconnect waits 1 s of the (paused) Android clock.
        Thread.sleep(500)
        // Advancing 1.5 s passes the client's 1 s wait. The real sleep before it lets the client
        // handle the close before the clock moves.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        assertEquals("join", next().getString("type"))
        next().let { assertEquals("tts.here", it.getString("type")); assertEquals(true, it.getBoolean("enabled")) }
        // The first socket was already taken from the queue, so this one belongs to the reconnect.
        assertNotNull(sockets.poll(5, TimeUnit.SECONDS))
        c.close()
    }
}
