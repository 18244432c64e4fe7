package dev.evdebex.connected.overlay

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import dev.evdebex.connected.hub.HubClient
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * Keeps a rolling chat log + alert queues in memory from the hub's
 * chat/donation/alert events, then re-renders the overlay bitmap (via
 * [OverlayRenderer]) whenever content changes.
 *
 * Chat redraw is throttled (a burst of messages renders at most every
 * [CHAT_REDRAW_INTERVAL_MS]); alerts re-render immediately. Runs its own handler
 * thread.
 */
class OverlayEngine(private val hub: HubClient) {

    /** Called with the fresh overlay bitmap, or null to clear. Always on [handler]'s thread. */
    var onFrame: ((Bitmap?) -> Unit)? = null

    private val thread = HandlerThread("connected.overlay").apply { start() }
    private val handler = Handler(thread.looper)

    private var layout: OverlayLayout? = null
    private var canvasW = 0
    private var canvasH = 0
    private var stopped = false

    private val chat = ArrayDeque<OverlayRenderer.ChatLine>()
    private val queues = HashMap<String, ArrayDeque<OverlayRenderer.Alert>>() // widget id → waiting alerts
    private val playing = HashMap<String, OverlayRenderer.Alert>()            // widget id → current alert
    /** Starts true so no clear frame is emitted before anything was ever shown. */
    private var lastFrameWasNull = true

    private var lastChatRenderAt = 0L
    private var chatRedrawScheduled = false
    private var hasChatBoxes = false

    init {
        // Hub callbacks are re-posted to the handler thread, so all engine state is only touched
        // there and needs no locking.
        hub.onChat = { e -> handler.post { handleChat(e) } }
        hub.onDonation = { e -> handler.post { handleDonation(e) } }
        hub.onAlert = { e -> handler.post { handleAlert(e) } }
    }

    /**
     * Apply/refresh the layout (logs are kept) and the render resolution.
     *
     * A null or empty [layout] is ignored — the last applied layout stays live.
     * Only [stop] clears it.
     */
    fun start(layout: OverlayLayout?, outputWidth: Int, outputHeight: Int) {
        handler.post {
            // A start posted after stop is ignored, so stopping is final for this engine.
            if (stopped) return@post
            if (layout?.widgets?.isNotEmpty() == true) {
                this.layout = layout
                hasChatBoxes = layout.widgets.any { it.type == OverlayWidget.Type.CHAT_BOX }
            }
            canvasW = outputWidth
            canvasH = outputHeight
        }
    }

    /**
     * Stop alerts, clear chat, detach from the hub, and emit one final null bitmap
     * so a previously-published overlay is torn down. Posted to [handler], so it is
     * ordered with [start], and [start] can't "un-stop" us.
     */
    fun stop() {
        handler.post {
            stopped = true
            hub.onChat = null
            hub.onDonation = null
            hub.onAlert = null
            layout = null
            chat.clear()
            queues.clear()
            playing.clear()
            // The clear frame is emitted before quitSafely, which still runs already-due messages
            // but drops pending delayed ones such as alert timers.
            emit(null)
            thread.quitSafely()
        }
    }

    private fun handleChat(e: HubClient.ChatEvent) {
        // Without a chat-box widget the log is never filled, so chat costs nothing.
        if (stopped || !hasChatBoxes) return
        chat.addLast(OverlayRenderer.ChatLine(e.user, e.color, e.text))
        // Keeps only the newest 14 lines; older ones are dropped from the front.
        while (chat.size > CHAT_KEEP) chat.removeFirst()
        scheduleChatRender()
    }

    private fun handleDonation(e: HubClient.DonationEvent) {
        if (stopped) return
        // An empty message is treated the same as no message.
        val msg = e.message?.takeIf { it.isNotEmpty() }
        route(OverlayRenderer.Alert(e.id, "${e.donor} donated ${amount(e)}", msg), "donation")
    }

    private fun amount(d: HubClient.DonationEvent): String {
        val major = d.amountCents / 100.0
        val code = d.currency.uppercase()
        return try {
            NumberFormat.getCurrencyInstance().apply {
                currency = Currency.getInstance(code)
                // Whole amounts drop the decimals: 500 cents gives "$5", 1250 gives "$12.50" in a
                // US locale.
                minimumFractionDigits = if (d.amountCents % 100 == 0) 0 else 2
                maximumFractionDigits = 2
            }.format(major)
        } catch (_: Throwable) {
            String.format(Locale.US, "%.2f %s", major, code)
        }
    }

    private fun handleAlert(e: HubClient.AlertEvent) {
        if (stopped) return
        // Kinds without a verb are dropped and never reach any widget.
        val verb = ALERT_VERBS[e.kind] ?: return
        val main = "${e.user} $verb" + (e.detail?.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: "")
        route(OverlayRenderer.Alert(e.id, main, null), e.kind)
    }

    /**
     * Route [alert] to every alert-box widget whose prefs for [kind] allow it: play
     * it immediately if that box is idle, otherwise queue it (dropping the oldest
     * when the queue is full). Only re-renders if something started playing.
     */
    private fun route(alert: OverlayRenderer.Alert, kind: String) {
        val current = layout ?: return
        var changed = false
        for (w in current.widgets) {
            if (w.type != OverlayWidget.Type.ALERT_BOX) continue
            // Only an explicit show=false skips a box; a kind missing from prefs is shown.
            if (w.kinds[kind]?.show == false) continue
            if (playing[w.id] == null) {
                play(alert, w.id)
                changed = true
            } else {
                val queue = queues.getOrPut(w.id) { ArrayDeque() }
                queue.addLast(alert)
                // With 11 waiting alerts the oldest is dropped, leaving 10.
                while (queue.size > QUEUE_CAP) queue.removeFirst()
            }
        }
        if (changed) regenerate()
    }

    /** Begin showing [alert] on [widgetId] and schedule its auto-dismiss. */
    private fun play(alert: OverlayRenderer.Alert, widgetId: String) {
        playing[widgetId] = alert
        // The timer carries the alert id so it cannot dismiss a later alert on the same box.
        handler.postDelayed({ expire(widgetId, alert.id) }, ALERT_HOLD_MS)
    }

    /** Dismiss the alert on [widgetId] if it's still [alertId] (ignores stale timers).
     *  Advances this box to its next queued alert, and re-renders either way. */
    private fun expire(widgetId: String, alertId: String) {
        if (stopped) return
        if (playing[widgetId]?.id != alertId) return
        playing.remove(widgetId)
        queues[widgetId]?.removeFirstOrNull()?.let { play(it, widgetId) }
        regenerate()
    }

    /** Throttle chat redraws: render now if >= interval since the last render,
     *  otherwise schedule one trailing render so a quiet tail still updates. */
    private fun scheduleChatRender() {
        // If the last render was 200 ms ago, the trailing render runs 300 ms from now.
        val since = SystemClock.uptimeMillis() - lastChatRenderAt
        if (since >= CHAT_REDRAW_INTERVAL_MS) {
            // A trailing render already scheduled still runs; the flag stops a second one being
            // posted.
            lastChatRenderAt = SystemClock.uptimeMillis()
            regenerate()
        } else if (!chatRedrawScheduled) {
            chatRedrawScheduled = true
            handler.postDelayed({
                if (stopped) return@postDelayed
                chatRedrawScheduled = false
                lastChatRenderAt = SystemClock.uptimeMillis()
                regenerate()
            }, CHAT_REDRAW_INTERVAL_MS - since)
        }
    }

    private fun regenerate() {
        val current = layout
        // No layout or no resolution yet clears the overlay instead of rendering.
        if (stopped || current == null || canvasW <= 0) {
            emit(null)
            return
        }
        val bitmap = OverlayRenderer.render(
            layout = current,
            playingAlerts = playing,
            chatLines = if (hasChatBoxes) chat.toList() else emptyList(),
            canvasW = canvasW,
            canvasH = canvasH,
        )
        emit(bitmap)
    }

    /** Emit a frame to the listener, but never push a null right after another null. */
    private fun emit(bitmap: Bitmap?) {
        // Any non-null bitmap resets this, so the next null is delivered.
        if (bitmap == null && lastFrameWasNull) return
        lastFrameWasNull = bitmap == null
        onFrame?.invoke(bitmap)
    }

    private companion object {
        const val CHAT_KEEP = 14
        const val QUEUE_CAP = 10
        const val ALERT_HOLD_MS = 6000L
        const val CHAT_REDRAW_INTERVAL_MS = 500L

        val ALERT_VERBS = mapOf(
            "follow" to "followed",
            "sub" to "subscribed",
            "raid" to "raided",
            "bits" to "cheered",
            "reward" to "redeemed a reward",
        )
    }
}
