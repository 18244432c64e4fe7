/*
 * Drives the live screen end to end through ScreenDriver, with a relay answering as hub and
 * ingest. Robolectric shadows provide the camera, microphone, codecs and text-to-speech. The tests
 * go live over SRT, SRTLA and WebRTC. They check that a tap does not end a stream but a hold does,
 * and that leaving the screen deletes the WHIP session. They also check the mute, voice and skip
 * controls and the hub's speech, including that mute carries over to the next stream.
 */
package dev.evdebex.connected.ui

import android.media.MediaFormat
import android.net.ConnectivityManager
import android.speech.tts.TextToSpeech
import host.RunApp
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class LiveScreenTest : ScreenDriver() {
    private fun goLive() {
        click("Go live")
        // The screen must show CONNECTING or LIVE within a short limit, then LIVE together with a
        // kbps readout.
        waitFor("connecting", 2) { has("CONNECTING") || has("LIVE") }
        waitFor("live") { has("LIVE") && has("kbps") }
    }

    /**
     * The audio source and codecs a test installs are cleared so they do not carry into the next
     * test.
     */
    @After fun clearDevice() { ShadowAudioRecord.clearSource(); ShadowMediaCodec.clearCodecs() }

    @Test
    fun `goes live over SRT and a hold, not a tap, ends it`() {
        signIn()
        goLive()
        click("End stream")
        // A tap only shows the hold hint, and the stream stays live.
        assertTrue(has("Hold to end the stream"))
        assertTrue(has("LIVE"))
        longClick("Hold to end")
        waitFor("idle") { has("Go live") }
    }

    @Test
    fun `goes live bonded through the relay's SRTLA receiver`() {
        signIn()
        click("Bonded (SRTLA)")
        goLive()
        waitFor("registered link") { has("other: registered") }
        // Cellular and WiFi each have their own callback: Android refuses one registered twice.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        assertEquals(2, shadowOf(cm).networkCallbacks.size)
    }

    @Test
    fun `goes live over WebRTC, and leaving the screen ends the WHIP session`() {
        signIn()
        click("WebRTC")
        goLive()
        // While live, the relay holds exactly one WHIP session.
        assertEquals(1, relay.whipSessions.size)
        closeScreen()
        waitFor("WHIP delete", 5) { relay.whipSessions.isEmpty() }
    }

    @Test
    fun `while live, lens and mic controls, and the hub's speech, voice and skip`() {
        // A second back camera is added so the lens control appears.
        RunApp.addBackCamera(RuntimeEnvironment.getApplication(), "1", 2.2f)
        // A device's microphone that hears sound, and its AAC encoder noting what it is fed.
        val frames = AtomicInteger()
        val sound = AtomicBoolean()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean) =
                size.also { a.fill(1000, offset, offset + size); Thread.sleep(20) }
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, _ ->
            frames.incrementAndGet()
            // Any nonzero byte fed to the AAC encoder marks that sound was sent.
            while (input.hasRemaining()) if (input.get().toInt() != 0) sound.set(true)
        })
        signIn()
        goLive()
        assertTrue(has("Ultrawide lens"))
        click("Mute microphone")
        assertTrue(checked("Mute microphone"))
        click("Read messages aloud")
        waitFor("tts.here") { relay.received.any { it.optString("type") == "tts.here" && it.optBoolean("enabled") } }
        click("Skip message")
        waitFor("tts.skip") { relay.received.any { it.optString("type") == "tts.skip" } }

        relay.broadcast(JSONObject("""{"type":"tts.speak","item":{"id":"7","text":"hello","sayUser":"amy"}}"""))
        // The spoken text joins sayUser and text as amy says hello.
        waitFor("speech") { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } == "amy says hello" }
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Firing onDone for id 7 must make the app report tts.done for that id to the relay.
        shadowOf(tts).utteranceProgressListener.onDone("7")
        waitFor("tts.done") { relay.received.any { it.optString("type") == "tts.done" && it.optString("id") == "7" } }
        relay.broadcast(JSONObject("""{"type":"tts.cancel","id":"7"}"""))
        waitFor("stopped") { shadowOf(tts).isStopped }

        // The next stream keeps the mute choice.
        longClick("End stream")
        waitFor("idle") { has("Go live") }
        // The counters are reset so only the second stream's microphone input is measured.
        sound.set(false); frames.set(0)
        goLive()
        assertTrue(checked("Mute microphone"))
        // More than five frames shows the microphone is running, so a false sound flag means every
        // muted frame was silent.
        waitFor("microphone frames") { frames.get() > 5 }
        assertFalse("the muted microphone was sent", sound.get())
    }
}
