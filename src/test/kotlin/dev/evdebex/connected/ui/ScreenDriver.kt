/*
 * Starts a local Relay on fresh ports and an AppStore aimed at it when the test instance is built,
 * then launches MainActivity lazily on the first screen query or action. Screen lookups search
 * Compose semantics nodes for text containing a given string. Each action fires the node's
 * semantics action and then idles the main looper so the UI recomposes. waitFor combines looper
 * idling with real sleeps, because the relay answers on its own threads. JUnit builds a new
 * instance per test and the @After hook stops the relay, so each test gets its own relay and
 * activity.
 */
package dev.evdebex.connected.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import dev.evdebex.connected.AppStore
import dev.evdebex.connected.MainActivity
import java.io.File
import java.net.DatagramSocket
import java.time.Duration
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import host.RunApp
import relay.Relay
import relay.RelaySettings

/** Test helper: the app's screen under Robolectric against the relay stand-in, driven through its semantics. */
open class ScreenDriver {
    /**
     * Binding port 0 makes the OS pick an unused UDP port; the socket is closed at once so Relay
     * can bind that number.
     */
    private fun freePort() = DatagramSocket(0).use { it.localPort }
    /**
     * httpPort 0 lets MockWebServer choose its own port, read back through relay.httpPort; the
     * recording is a temp file deleted when the JVM exits.
     */
    val relay = Relay(RelaySettings(bind = "127.0.0.1", httpPort = 0, srtPort = freePort(), srtlaPort = freePort(),
        recording = File.createTempFile("screen", ".ts").apply { deleteOnExit() })).apply { start() }
    val origin = "http://127.0.0.1:${relay.httpPort}"
    val store = AppStore(RuntimeEnvironment.getApplication()).apply { relayOrigin = origin }

    /**
     * Runs during construction, before the lazy controller first builds the activity, so the EGL
     * constants and back camera are in place when MainActivity starts.
     */
    init {
        RunApp.setEglConstants()
        RunApp.addBackCamera(RuntimeEnvironment.getApplication(), "0", 4.3f)
    }
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity: MainActivity get() = controller.get()

    /**
     * Touching controller here builds the activity if no step did; runCatching keeps a failing
     * destroy from skipping relay.stop().
     */
    @After fun closeScreen() { runCatching { controller.destroy() }; relay.stop() }

    /**
     * Advances the main looper's clock without real waiting, running posted tasks such as the
     * scene's 16 ms frame callbacks.
     */
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * getAllSemanticsNodes(true) gives the merged tree, so a button's label text sits on the node
     * that holds its click action.
     */
    private fun nodes(): List<SemanticsNode> = activity.composeScene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text)

    fun has(text: String) = nodes().any { n -> n.texts().any { it.contains(text) } }
    /**
     * Returns the first match in tree order; the error lists every text on screen to help diagnose
     * a miss.
     */
    private fun node(text: String) = nodes().firstOrNull { n -> n.texts().any { it.contains(text) } }
        ?: error("no \"$text\" on screen: ${nodes().flatMap { it.texts() }}")

    fun checked(label: String) = node(label).config[SemanticsProperties.ToggleableState] == ToggleableState.On
    /**
     * config[...] throws if the node has no such action; one idle afterwards lets the result
     * recompose.
     */
    fun click(text: String) { node(text).config[SemanticsActions.OnClick].action!!(); idle() }
    fun longClick(text: String) { node(text).config[SemanticsActions.OnLongClick].action!!(); idle() }
    fun type(label: String, value: String) { node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value)); idle() }

    /** Runs the main looper (and real time) until [check] holds, for up to [seconds]. */
    fun waitFor(what: String, seconds: Int = 10, check: () -> Boolean) {
        // With seconds = 10 the deadline is now + 10000 ms; the condition is checked before the
        // deadline, so an already true condition returns at once.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!check()) {
            // This is Kotlin's stdlib check, not the lambda parameter; once the deadline passes it
            // throws IllegalStateException listing the screen's texts.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; screen: ${nodes().flatMap { it.texts() }}" }
            // Each round advances looper time 100 ms and sleeps 50 ms of real time, giving
            // background replies a chance to land.
            idle(); Thread.sleep(50)
        }
    }

    fun signIn() {
        type("Username", relay.settings.username)
        type("Password", relay.settings.password)
        click("Sign in")
        waitFor("sign-in") { has("Signed in") }
    }
}
