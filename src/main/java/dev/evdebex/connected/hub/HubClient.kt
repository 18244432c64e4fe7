/*
 * Keeps one streamer WebSocket to the hub open and turns its JSON frames into typed events for the
 * callbacks below. Public methods only post work to the handler, so they may be called from any
 * thread. Listener callbacks also hop onto the handler, and they are ignored once close has run or
 * when their socket is no longer the current ws. A failure or a server close cancels the socket
 * and opens a new one after the current backoff; a successful open sends the join and resets that
 * backoff.
 */
package dev.evdebex.connected.hub

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Streamer WebSocket client: joins with the access code or streamer token,
 * reconnects with exponential backoff, and dispatches incoming JSON events.
 *
 * All socket work and every callback run on one private handler thread.
 */
class HubClient(private val wsUrl: String, private val code: String, private val token: String, private val name: String) {

    data class ChatEvent(val id: String, val user: String, val color: String?, val text: String)

    data class AlertEvent(val id: String, val kind: String, val user: String, val detail: String?)

    data class DonationEvent(val id: String, val donor: String, val amountCents: Int, val currency: String, val message: String?)

    data class TtsSpeakItem(val id: String, val text: String, val sayUser: String?, val soundUrl: String? = null)

    /**
     * Callbacks run on the handler thread; when one is null, its event is parsed and then dropped.
     */
    var onChat: ((ChatEvent) -> Unit)? = null
    var onAlert: ((AlertEvent) -> Unit)? = null
    var onDonation: ((DonationEvent) -> Unit)? = null
    var onTtsSpeak: ((TtsSpeakItem) -> Unit)? = null
    var onTtsCancel: ((String) -> Unit)? = null

    private val thread = HandlerThread("connected.hub").apply { start() }
    private val handler = Handler(thread.looper)

    // No read timeout; pings keep the socket alive and onFailure drives reconnects.
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    // Everything below is touched only on `handler`'s thread.
    private var ws: WebSocket? = null
    /**
     * Set only by close(), and never cleared; once true, open and scheduleReconnect do nothing and
     * every queued listener callback returns early.
     */
    private var closed = false
    /**
     * Delay before the next reconnect attempt, in milliseconds, reset to 1000 on each successful
     * open.
     */
    private var backoffMs = 1000L
    /**
     * Remembered so that onOpen can resend the voice toggle after every reconnect.
     */
    private var voiceEnabled = false

    fun connect() {
        handler.post { open() }
    }

    fun close() {
        handler.post {
            closed = true
            ws?.close(1001, null)
            ws = null
            // quitSafely still runs messages that are already due but drops delayed ones, such as
            // a pending reconnect; posts made after this point are not run.
            thread.quitSafely()
        }
    }

    /** Sends the voice toggle to the hub (tts.here). */
    fun setVoice(enabled: Boolean) {
        handler.post {
            voiceEnabled = enabled
            // With no socket open, this frame is lost, but the stored flag still reaches the hub
            // on the next onOpen.
            sendJson(JSONObject().put("type", "tts.here").put("enabled", enabled))
        }
    }

    /** Reports a spoken item as done (tts.done). */
    fun ttsDone(id: String) {
        handler.post { sendJson(JSONObject().put("type", "tts.done").put("id", id)) }
    }

    fun ttsSkip() {
        handler.post { sendJson(JSONObject().put("type", "tts.skip")) }
    }

    private fun sendJson(payload: JSONObject) {
        // While ws is null, nothing is sent and nothing is queued.
        ws?.send(payload.toString())
    }

    private fun open() {
        if (closed) return
        ws = http.newWebSocket(Request.Builder().url(wsUrl).build(), listener)
    }

    private fun scheduleReconnect() {
        if (closed) return
        // cancel drops the old socket at once, without a close handshake.
        ws?.cancel()
        ws = null
        val delay = backoffMs
        // Doubling gives delays of 1000, 2000, 4000 and 8000 ms, then 15000 ms for every later
        // attempt.
        backoffMs = (backoffMs * 2).coerceAtMost(15_000)
        handler.postDelayed({ open() }, delay)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            handler.post {
                // A socket replaced by a reconnect can still deliver events; comparing it with ws
                // discards them.
                if (closed || webSocket != ws) return@post
                sendJson(
                    JSONObject().put("type", "join").put("role", "streamer").put("name", name).apply {
                        // A non-empty token takes precedence, and the code is sent only when the
                        // token is empty.
                        if (token.isNotEmpty()) put("token", token) else put("code", code)
                    },
                )
                // The reset happens on open, before the hub has answered the join.
                backoffMs = 1000
                if (voiceEnabled) sendJson(JSONObject().put("type", "tts.here").put("enabled", true))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            handler.post {
                if (closed || webSocket != ws) return@post
                handleMessage(text)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            handler.post {
                if (closed || webSocket != ws) return@post
                handleMessage(bytes.utf8())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Runs on the OkHttp thread and answers the peer's close right away; the reconnect
            // itself is then queued on the handler.
            webSocket.close(1000, null)
            handler.post {
                if (closed || webSocket != ws) return@post
                scheduleReconnect()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            handler.post {
                if (closed || webSocket != ws) return@post
                scheduleReconnect()
            }
        }
    }

    private fun handleMessage(text: String) {
        // Frames that are not valid JSON objects, or whose type matches no branch, are ignored.
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (msg.optString("type")) {
            "chat" -> {
                val e = msg.optJSONObject("event") ?: return
                // Each `?: return` inside the arguments leaves handleMessage, so a missing
                // required field drops the whole event and the callback is never invoked.
                onChat?.invoke(
                    ChatEvent(
                        id = e.str("id") ?: return,
                        user = e.str("user") ?: return,
                        color = e.str("color"),
                        text = e.str("text") ?: return,
                    ),
                )
            }
            "alert" -> {
                val e = msg.optJSONObject("event") ?: return
                onAlert?.invoke(
                    AlertEvent(
                        id = e.str("id") ?: return,
                        kind = e.str("kind") ?: return,
                        user = e.str("user") ?: return,
                        detail = e.str("detail"),
                    ),
                )
            }
            "donation" -> {
                val e = msg.optJSONObject("event") ?: return
                // optInt would yield 0 for a missing key, so the key's presence is checked first
                // to tell a missing amount apart from a zero one.
                if (!e.has("amountCents")) return
                onDonation?.invoke(
                    DonationEvent(
                        id = e.str("id") ?: return,
                        donor = e.str("donor") ?: return,
                        amountCents = e.optInt("amountCents"),
                        currency = e.str("currency") ?: return,
                        message = e.str("message"),
                    ),
                )
            }
            "tts.speak" -> {
                val item = msg.optJSONObject("item") ?: return
                onTtsSpeak?.invoke(
                    TtsSpeakItem(
                        id = item.str("id") ?: return,
                        text = item.str("text") ?: return,
                        sayUser = item.str("sayUser"),
                        soundUrl = item.str("soundUrl"),
                    ),
                )
            }
            "tts.cancel" -> onTtsCancel?.invoke(msg.str("id") ?: return)
        }
    }

    /**
     * Returns null for a missing key or a JSON null; any other value comes back as its string
     * form, so the number 5 becomes "5".
     */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
}
