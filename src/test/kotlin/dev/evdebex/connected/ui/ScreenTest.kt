/*
 * Drives the app screen through ScreenDriver against a fresh Relay to check sign-in, the hub
 * controls, stream options kept in AppStore, the go-live refusal, and nextPhase. Hub tests read
 * the relay's state back through HubApi using the store's token, so they prove the write reached
 * the relay and not just the screen. Writes finish after the click returns, so those results are
 * polled with waitFor.
 */
package dev.evdebex.connected.ui

import dev.evdebex.connected.engine.LinkState
import dev.evdebex.connected.hub.HubApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest : ScreenDriver() {
    @Test
    fun `sign-in keeps the token, and a refused one shows an error`() {
        type("Username", "streamer")
        type("Password", "wrong")
        click("Sign in")
        waitFor("refusal") { has("Sign-in refused") }
        // The 401 reply must leave no token in the store; the later signIn gets the relay's
        // 32-character hex token (16 random bytes).
        assertEquals("", store.ownerToken)
        signIn()
        assertTrue(store.ownerToken.isNotEmpty())
    }

    @Test
    fun `hub settings load, and each control writes to the hub`() {
        signIn()
        // The guest code comes from an owner-only endpoint, so it can only appear after sign-in.
        waitFor("guest code") { has("Guest code: ${relay.settings.accessCode}") }
        click("Never end the stream")
        waitFor("protection") { HubApi.protection(origin, store.ownerToken) == true }
        type("TTS minimum bits", "25")
        click("Apply to hub")
        waitFor("min bits") { HubApi.ttsMinBits(origin, store.ownerToken) == 25 }
        // Below 1, or not a number, the minimum is applied as 1.
        for (entry in listOf("0", "lots")) {
            type("TTS minimum bits", entry)
            click("Apply to hub")
            waitFor("min bits of $entry") { HubApi.ttsMinBits(origin, store.ownerToken) == 1 }
            // Resetting to 25 makes the next entry's wait for 1 prove a fresh write rather than
            // see the previous one.
            HubApi.setTtsMinBits(origin, store.ownerToken, 25)
        }
        type("BRB text", "back soon")
        click("Save")
        waitFor("brb") { HubApi.brbText(origin) == "back soon" }
        // A refused change flips the switch back (without the revert it would stay off).
        val token = store.ownerToken
        // A token the relay never issued makes its protection POST answer 403.
        store.ownerToken = "stale"
        click("Never end the stream")
        waitFor("revert") { checked("Never end the stream") }
        // The relay, asked with the real token, must still report true.
        assertEquals(true, HubApi.protection(origin, token))
    }

    @Test
    fun `transport, resolution and bonding are kept`() {
        // These controls make no relay calls, so the store is asserted right after each click's
        // idle.
        click("WebRTC")
        click("1080p")
        click("Bonded (SRTLA)")
        assertEquals("webrtc", store.transport)
        assertEquals(1080, store.resolutionHeight)
        assertTrue(store.bonded)
        click("SRT (low latency)")
        assertEquals("srt", store.transport)
        assertFalse(has("Locked"))
    }

    @Test
    fun `a claimed relay refuses to go live unsigned, and the error clears`() {
        // Relay settings default to a claimed relay, and no one has signed in.
        click("Go live")
        waitFor("refusal") { has("Locked") }
        assertTrue(has("Go live"))
        // 6100 ms of looper time, with no real waiting, must be enough for the error to clear.
        idle(6_100)
        assertFalse(has("Locked"))
    }

    @Test
    fun `stats move the phase, and DOWN while live means reconnecting`() {
        // nextPhase is a pure function, so these cases are checked without the screen.
        assertEquals(Phase.IDLE, nextPhase(Phase.IDLE, LinkState.LIVE))
        assertEquals(Phase.CONNECTING, nextPhase(Phase.CONNECTING, LinkState.DOWN))
        assertEquals(Phase.CONNECTING, nextPhase(Phase.CONNECTING, LinkState.CONNECTING))
        assertEquals(Phase.LIVE, nextPhase(Phase.CONNECTING, LinkState.DEGRADED))
        assertEquals(Phase.RECONNECTING, nextPhase(Phase.LIVE, LinkState.DOWN))
        assertEquals(Phase.LIVE, nextPhase(Phase.RECONNECTING, LinkState.LIVE))
    }
}
