/*
 * Feeds alerts straight into OverlayEngine through the onAlert handler it installs on a HubClient
 * that is never connected here. It then watches the frames rendered for a 640 by 360 layout
 * holding a single alert box. An empty Optional means the engine passed null, that is, the box
 * cleared. Robolectric's clock is moved past each 6 s hold to step from one alert to the next,
 * which shows what was shown, queued or dropped.
 */
package dev.evdebex.connected.overlay

import android.graphics.Bitmap
import dev.evdebex.connected.hub.HubClient
import java.time.Duration
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class OverlayEngineTest {
    private val hub = HubClient("ws://127.0.0.1:1/", "", "", "test")
    private val engine = OverlayEngine(hub)
    private val frames = LinkedBlockingQueue<Optional<Bitmap>>()

    init {
        // Frames are wrapped in Optional because onFrame may pass null, which a
        // LinkedBlockingQueue cannot hold.
        engine.onFrame = { frames.add(Optional.ofNullable(it)) }
        // The box covers half the width and a fifth of the height, and follow alerts are turned
        // off for it.
        val box = OverlayWidget("box", OverlayWidget.Type.ALERT_BOX, 0.0, 0.0, 0.5, 0.2,
            kinds = mapOf("follow" to KindPrefs(show = false)))
        engine.start(OverlayLayout(listOf(box)), 640, 360)
    }

    @After fun tearDown() { engine.stop(); hub.close() }

    /**
     * This calls the handler OverlayEngine set on hub; the !! fails if the engine set none.
     */
    private fun alert(id: String, kind: String) = hub.onAlert!!(HubClient.AlertEvent(id, kind, "amy", null))
    private fun nextFrame() = frames.poll(3, TimeUnit.SECONDS)!!
    private fun afterHold(): Optional<Bitmap> {
        // 6,001 ms is just past a 6 s hold, so the next frame shows the next queued alert or an
        // empty box.
        ShadowSystemClock.advanceBy(Duration.ofMillis(6_001))
        return nextFrame()
    }

    @Test
    fun `hidden kinds and kinds without a verb never reach a box`() {
        alert("1", "follow")
        alert("2", "poke")
        alert("3", "sub")
        // The frame shown is the sub, because the follow is hidden for this box and the poke is
        // dropped.
        assertTrue(nextFrame().isPresent)
        // Had the follow played, the sub would follow it; instead the box clears.
        assertFalse(afterHold().isPresent)
        // Once the box is empty, no further frame arrives within 300 ms.
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun `a busy box queues at most ten alerts`() {
        // Alert 1 shows at once and ten of the other eleven are queued. The loop counts those ten
        // as each hold ends and stops at the first empty frame.
        for (i in 1..12) alert("$i", "raid")
        assertTrue(nextFrame().isPresent)
        var played = 0
        while (afterHold().isPresent) played++
        assertEquals(10, played)
    }

    @Test
    fun `donation amounts drop whole cents and fall back for unknown currencies`() {
        // amount is private, so the test reaches it by reflection.
        val amount = OverlayEngine::class.java.getDeclaredMethod("amount", HubClient.DonationEvent::class.java)
            .apply { isAccessible = true }
        fun of(cents: Int, currency: String) = amount.invoke(engine, HubClient.DonationEvent("d", "bo", cents, currency, null))
        // 500 cents in usd shows as $5 with the .00 dropped. 1250 in USD shows $12.50, so the
        // currency code is not case-sensitive. 1250 in zzz falls back to the number followed by
        // the upper-cased code.
        assertEquals("$5", of(500, "usd"))
        assertEquals("$12.50", of(1250, "USD"))
        assertEquals("12.50 ZZZ", of(1250, "zzz"))
    }
}
