// Stand-in for the relay server that the app streams to and takes its hub from (the real one
// cannot be had here). One process: REST under /relay and /hub, the hub WebSocket at /hub/ws,
// GET/PUT /overlays, WHIP at /whip, SRT through Debian's srt-live-transmit (the stream lands in a
// .ts file) and an SRTLA receiver in front of it. Settings are system properties (see README).
package relay

import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class RelaySettings(
    val bind: String = System.getProperty("relay.bind", "0.0.0.0"),
    val httpPort: Int = Integer.getInteger("relay.httpPort", 8080),
    val srtPort: Int = Integer.getInteger("relay.srtPort", 8890),
    val srtlaPort: Int = Integer.getInteger("relay.srtlaPort", 8895),
    val srtHost: String? = System.getProperty("relay.srtHost"),
    val username: String = System.getProperty("relay.user", "streamer"),
    val password: String = System.getProperty("relay.password", "secret"),
    val accessCode: String = System.getProperty("relay.code", "GUEST1"),
    val brand: String = System.getProperty("relay.brand", "connected"),
    val recording: File = File(System.getProperty("relay.ts", "relay-stream.ts")),
    val claimed: Boolean = System.getProperty("relay.claimed", "true").toBoolean(),
)

class Relay(val settings: RelaySettings = RelaySettings()) {
    private val http = MockWebServer()
    private var srt: Process? = null
    private var srtla: SrtlaReceiver? = null
    private val tokens = Collections.synchronizedSet(HashSet<String>())
    private val hubSockets = Collections.synchronizedSet(HashSet<WebSocket>())
    /** Live WHIP sessions by id, each with its offer. */
    val whipSessions = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    @Volatile private var neverEnd = false
    @Volatile private var minBits = 1
    @Volatile private var brbText = ""
    @Volatile private var overlayLayout = JSONObject().put("widgets", JSONArray())
    /** Every message the hub WebSocket received from a streamer, oldest first. */
    val received: MutableList<JSONObject> = CopyOnWriteArrayList()
    val httpPort get() = http.port

    fun start() {
        srt = ProcessBuilder("srt-live-transmit", "srt://${settings.bind}:${settings.srtPort}?mode=listener", "file://con")
            .redirectOutput(settings.recording).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        srtla = SrtlaReceiver(settings.srtlaPort, settings.srtPort).also { it.start() }
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                runCatching { route(request) }.getOrElse { MockResponse().setResponseCode(400).setBody("$it") }
        }
        http.start(InetAddress.getByName(settings.bind), settings.httpPort)
    }

    fun stop() {
        srt?.destroy()
        srt?.waitFor()
        srtla?.stop()
        hubSockets.toList().forEach { it.close(1001, null) }
        runCatching { http.shutdown() }
    }

    /** Sends one hub message (e.g. {"type":"chat","event":{...}}) to every joined streamer. */
    fun broadcast(message: JSONObject) = hubSockets.toList().forEach { it.send(message.toString()) }

    private fun json(body: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun refused() = json(JSONObject().put("error", "forbidden"), 403)

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath
        val owner = r.getHeader("x-owner-token")?.let { it in tokens } == true
        val body = { JSONObject(r.body.readUtf8()) }
        return when ("${r.method} $path") {
            "GET /relay/info" -> json(JSONObject().put("claimed", settings.claimed).put("owner", settings.username)
                .put("brand", settings.brand).put("srtHost", settings.srtHost ?: JSONObject.NULL)
                .put("srtPort", settings.srtPort).put("srtlaPort", settings.srtlaPort))
            "POST /hub/account/login" -> body().let {
                if (it.optString("username") != settings.username || it.optString("password") != settings.password) {
                    json(JSONObject().put("error", "bad login"), 401)
                } else {
                    val token = ByteArray(16).also(random::nextBytes).joinToString("") { b -> "%02x".format(b) }
                    tokens += token
                    json(JSONObject().put("token", token))
                }
            }
            "GET /hub/stream/protection" -> if (owner) json(JSONObject().put("neverEnd", neverEnd)) else refused()
            "POST /hub/stream/protection" -> if (owner) { neverEnd = body().getBoolean("neverEnd"); json(JSONObject()) } else refused()
            "GET /hub/tts/config" -> if (owner) json(JSONObject().put("minBits", minBits)) else refused()
            "POST /hub/tts/config" -> if (owner) { minBits = body().getInt("minBits"); json(JSONObject()) } else refused()
            "GET /hub/guest/config" -> if (owner) json(JSONObject().put("code", settings.accessCode)) else refused()
            "PUT /hub/brb/config" -> if (owner) { brbText = body().getString("text"); json(JSONObject()) } else refused()
            "GET /hub/brb/text" -> MockResponse().setHeader("Content-Type", "text/plain").setBody(brbText)
            "POST /hub/stream/end" -> if (owner) { broadcast(JSONObject().put("type", "stream.end")); json(JSONObject()) } else refused()
            "GET /overlays" -> if (owner || r.getHeader("x-session-code") == settings.accessCode) json(overlayLayout) else refused()
            "PUT /overlays" -> if (owner) { overlayLayout = body(); json(JSONObject()) } else refused()
            "POST /stub/event" -> { broadcast(body()); json(JSONObject().put("sentTo", hubSockets.size)) }
            "GET /stub/received" -> json(JSONObject().put("received", JSONArray(received)))
            "GET /hub/ws" -> MockResponse().withWebSocketUpgrade(hubListener)
            "POST /whip" -> whipOffer(r.body.readUtf8())
            else -> if (r.method == "DELETE" && path.startsWith("/whip/")) {
                MockResponse().setResponseCode(if (whipSessions.remove(path.removePrefix("/whip/")) != null) 200 else 404)
            } else MockResponse().setResponseCode(404)
        }
    }

    /** Answers a WHIP offer with one receiving m-line for each m-line offered. */
    private fun whipOffer(offer: String): MockResponse {
        val media = offer.lines().filter { it.startsWith("m=") }
        if (!offer.startsWith("v=0") || media.isEmpty()) return MockResponse().setResponseCode(400).setBody("not an SDP offer")
        val mids = offer.lines().filter { it.startsWith("a=mid:") }
        // Unlike a WHIP endpoint's answer, which carries ICE credentials and candidates and a DTLS
        // fingerprint so the WebRTC client can connect, this answer has none of them. Only the
        // HTTP side of WHIP is imitated: the offer is checked and answered, and the session is
        // created and deleted.
        val answer = StringBuilder("v=0\r\no=- ${random.nextInt(Int.MAX_VALUE)} 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n")
        media.forEachIndexed { i, m ->
            val formats = m.split(' ').drop(3)
            answer.append("$m\r\nc=IN IP4 0.0.0.0\r\n${mids.getOrElse(i) { "a=mid:$i" }}\r\na=recvonly\r\n")
            offer.lines().filter { l -> formats.any { l.startsWith("a=rtpmap:$it ") } }.forEach { answer.append("$it\r\n") }
        }
        val id = Integer.toHexString(random.nextInt())
        whipSessions[id] = offer
        return MockResponse().setResponseCode(201).setHeader("Location", "/whip/$id")
            .setHeader("Content-Type", "application/sdp").setBody(answer.toString())
    }

    private val hubListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (msg.optString("type") == "join") {
                val ok = msg.optString("token") in tokens || msg.optString("code") == settings.accessCode
                if (ok) hubSockets += webSocket else webSocket.close(4001, "bad credentials")
                return
            }
            if (webSocket in hubSockets) received += msg.also { println("hub <- $it") }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { hubSockets -= webSocket }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { hubSockets -= webSocket }
    }
}

fun main() {
    val relay = Relay()
    relay.start()
    val s = relay.settings
    println("relay stand-in: http://${s.bind}:${relay.httpPort} (login ${s.username}/${s.password}, code ${s.accessCode}), " +
        "SRT ${s.srtPort} -> ${s.recording.absolutePath}, SRTLA ${s.srtlaPort}")
    Runtime.getRuntime().addShutdownHook(Thread { relay.stop() })
    Thread.currentThread().join()
}
