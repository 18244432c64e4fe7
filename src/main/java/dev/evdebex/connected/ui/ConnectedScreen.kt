package dev.evdebex.connected.ui

import android.content.Context
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.SurfaceView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import dev.evdebex.connected.AppStore
import dev.evdebex.connected.SoundFx
import dev.evdebex.connected.engine.LinkState
import dev.evdebex.connected.engine.LinkStats
import dev.evdebex.connected.engine.StreamConfig
import dev.evdebex.connected.engine.WebRtcEngine
import dev.evdebex.connected.hub.HubApi
import dev.evdebex.connected.hub.HubClient
import dev.evdebex.connected.overlay.OverlayEngine
import dev.evdebex.connected.overlay.OverlayModel
import dev.evdebex.connected.srt.CameraGlSource
import dev.evdebex.connected.srt.HevcEncoder
import dev.evdebex.connected.srt.MicAacEncoder
import dev.evdebex.connected.srt.SrtEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** Stream state between the engines' stats and the screen: DOWN while live means reconnecting. */
internal fun nextPhase(phase: Phase, state: LinkState): Phase = when {
    phase == Phase.IDLE -> Phase.IDLE
    state == LinkState.DOWN -> if (phase == Phase.CONNECTING) Phase.CONNECTING else Phase.RECONNECTING
    state == LinkState.CONNECTING -> phase
    else -> Phase.LIVE
}

/** The hub's WebSocket on the relay: http(s)://host → ws(s)://host/hub/ws. */
internal fun hubSocketUrl(origin: String) = origin.replaceFirst("http", "ws") + "/hub/ws"

/** Everything one stream holds, so that ending it stops each part. */
private class Live(
    val hub: HubClient,
    val overlay: OverlayEngine,
    val mic: MicAacEncoder?,
    val startRotation: Int,
)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConnectedScreen() {
    val context = LocalContext.current
    val store = remember { AppStore(context) }
    val scope = rememberCoroutineScope()
    val webrtc = remember { WebRtcEngine(context) }
    val srt = remember { mutableStateOf<SrtEngine?>(null) }
    val hub = remember { mutableStateOf<HubClient?>(null) }
    val live = remember { mutableStateOf<Live?>(null) }

    val origin = remember { mutableStateOf(store.relayOrigin) }
    val code = remember { mutableStateOf(store.accessCode) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val token = remember { mutableStateOf(store.ownerToken) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val neverEnd = remember { mutableStateOf<Boolean?>(null) }
    val minBits = remember { mutableStateOf<String?>(null) }
    val brbText = remember { mutableStateOf<String?>(null) }
    val guestCode = remember { mutableStateOf<String?>(null) }
    val transport = remember { mutableStateOf(store.transport) }
    val height = remember { mutableStateOf(store.resolutionHeight) }
    val bonded = remember { mutableStateOf(store.bonded) }
    val phase = remember { mutableStateOf(Phase.IDLE) }
    val stats = remember { mutableStateOf<LinkStats?>(null) }
    val holdHint = remember { mutableStateOf(false) }
    val ultrawide = remember { mutableStateOf(true) }
    val torch = remember { mutableStateOf(false) }
    val micMuted = remember { mutableStateOf(false) }
    val voice = remember { mutableStateOf(false) }
    val localTrack = remember { mutableStateOf<VideoTrack?>(null) }
    val physicalRotation = remember { mutableIntStateOf(0) }
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    val soundFx = remember { SoundFx(context, onPcm = { live.value?.mic?.mixPcm(it) }, targetRate = { live.value?.mic?.sampleRate ?: 48_000 }) }

    DisposableEffect(Unit) {
        val listener = OrientationListener(context, physicalRotation).apply { enable() }
        OrientationDisposable(listener)
    }
    DisposableEffect(webrtc) {
        webrtc.onLocalTrack = { localTrack.value = it }
        WebRtcDisposable(webrtc, srt, hub)
    }
    DisposableEffect(Unit) {
        onDispose {
            live.value?.overlay?.stop()
            tts.value?.shutdown()
            soundFx.shutdown()
        }
    }
    LaunchedEffect(token.value) {
        if (token.value.isNotEmpty()) withContext(Dispatchers.IO) { loadSettings(store, neverEnd, minBits, brbText, guestCode) }
    }
    LaunchedEffect(transport.value) { if (transport.value == "webrtc") webrtc.startPreview() else webrtc.shutdownPreview() }
    LaunchedEffect(errorMessage.value) { clearLockedError(errorMessage) }
    LaunchedEffect(holdHint.value) { if (holdHint.value) resetHoldHint(holdHint) }
    LaunchedEffect(physicalRotation.intValue) {
        live.value?.let { srt.value?.setRotationOffset(physicalRotation.intValue - it.startRotation) }
    }

    val onStats: (LinkStats) -> Unit = { s -> stats.value = s; phase.value = nextPhase(phase.value, s.state) }

    fun endLive() {
        val ending = live.value ?: return
        live.value = null
        ending.overlay.stop()
        ending.hub.close()
        hub.value = null
        tts.value?.shutdown()
        tts.value = null
        soundFx.cancel()
        srt.value?.stop()
        srt.value = null
        webrtc.stop()
        phase.value = Phase.IDLE
        stats.value = null
        scope.launch(Dispatchers.IO) { endStream(store) }
    }

    fun goLive() = scope.launch {
        if (phase.value != Phase.IDLE) return@launch
        phase.value = Phase.CONNECTING
        errorMessage.value = null
        val relay = withContext(Dispatchers.IO) { fetchRelayInfo(store) }
        if (relay?.claimed == true && store.ownerToken.isEmpty()) {
            errorMessage.value = "Locked: this relay belongs to ${relay.owner ?: "its owner"}; sign in to go live"
            phase.value = Phase.IDLE
            return@launch
        }
        val h = height.value
        val config = StreamConfig(h * 16 / 9, h, 30, if (h >= 1080) 6000 else 4000,
            physicalRotation.intValue, ingestUrl = "${store.relayOrigin}/whip")
        val client = HubClient(hubSocketUrl(store.relayOrigin), store.accessCode, store.ownerToken, "Connected")
        val mic = if (transport.value == "srt") MicAacEncoder() else null
        val overlay = OverlayEngine(client)
        live.value = Live(client, overlay, mic, physicalRotation.intValue)
        hub.value = client
        listenToHub(context, client, tts, soundFx)
        client.setVoice(voice.value)
        client.connect()
        try {
            if (mic != null) {
                val engine = SrtEngine(context, CameraGlSource(), HevcEncoder(config.width, config.height, config.fps, config.bitrateCeilingKbps * 1000), mic)
                engine.onStats = onStats
                engine.micMuted = micMuted.value
                // A new camera source opens the ultrawide lens with the torch off.
                ultrawide.value = true
                torch.value = false
                srt.value = engine
                overlay.onFrame = { engine.setOverlay(it) }
                val host = relay?.srtHost ?: Uri.parse(store.relayOrigin).host ?: ""
                withContext(Dispatchers.IO) { startSrt(engine, config, host, relay, store) }
            } else {
                webrtc.onStats = onStats
                webrtc.micEnabled = !micMuted.value
                webrtc.start(config)
                if (!ultrawide.value) webrtc.setLens(false)
            }
        } catch (e: Exception) {
            errorMessage.value = "Could not go live: ${e.message}"
            endLive()
            return@launch
        }
        val layout = withContext(Dispatchers.IO) { OverlayModel.fetchLayout(store.relayOrigin, store.ownerToken, store.accessCode) }
        overlay.start(layout, config.width, config.height)
    }

    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Connected", style = MaterialTheme.typography.headlineSmall)
                errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                OutlinedTextField(origin.value, { origin.value = it; store.relayOrigin = it }, label = { Text("Relay address") }, singleLine = true)
                OutlinedTextField(code.value, { code.value = it; store.accessCode = it }, label = { Text("Access code") }, singleLine = true)
                if (token.value.isEmpty()) {
                    OutlinedTextField(username.value, { username.value = it }, label = { Text("Username") }, singleLine = true)
                    OutlinedTextField(password.value, { password.value = it }, label = { Text("Password") }, singleLine = true)
                    Button(onClick = {
                        scope.launch {
                            val t = withContext(Dispatchers.IO) { HubApi.login(store.relayOrigin, username.value, password.value) }
                            if (t == null) errorMessage.value = "Sign-in refused" else { store.ownerToken = t; token.value = t; errorMessage.value = null }
                        }
                    }) { Text("Sign in") }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Signed in", Modifier.padding(end = 8.dp))
                        TextButton(onClick = { store.ownerToken = ""; token.value = "" }) { Text("Sign out") }
                    }
                    HubSettings(scope, store, neverEnd, minBits, brbText, guestCode)
                }

                if (phase.value == Phase.IDLE) {
                    SingleChoiceSegmentedButtonRow { TransportButtons(store, transport) }
                    SingleChoiceSegmentedButtonRow { HeightButtons(store, height) }
                    LabeledSwitch("Bonded (SRTLA)", bonded.value) { bonded.value = it; store.bonded = it }
                    Button(onClick = { goLive() }) { Text("Go live") }
                } else {
                    Text("${phase.value}", color = if (phase.value == Phase.LIVE) Color(0xFF34A853) else Color(0xFFFBBC04))
                    stats.value?.let { s ->
                        Text("${s.kbps} kbps · RTT ${s.rttMs} ms · loss ${"%.1f".format(s.loss * 100)}% · ${s.state}")
                        s.links.forEach { Text("${it.transport}: ${if (it.registered) "registered" else "down"}") }
                    }
                    LiveControls(webrtc, srt, transport.value, ultrawide, torch, micMuted)
                    LabeledSwitch("Read messages aloud", voice.value) { voice.value = it; hub.value?.setVoice(it) }
                    TextButton(onClick = { hub.value?.ttsSkip() }) { Text("Skip message") }
                    Text(
                        if (holdHint.value) "Hold to end the stream" else "End stream (hold)",
                        Modifier.combinedClickable(onClick = { holdHint.value = true }, onLongClick = { endLive() }).padding(12.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (transport.value == "srt") {
                    AndroidView({ c -> SurfaceView(c).apply { holder.addCallback(SurfaceCallback(srt)) } }, Modifier.fillMaxWidth().height(200.dp))
                } else {
                    AndroidView({ c -> SurfaceViewRenderer(c).apply { init(webrtc.eglBase.eglBaseContext, null) } },
                        Modifier.fillMaxWidth().height(200.dp)) { r -> localTrack.value?.addSink(r) }
                }
            }
        }
    }
}

@Composable
private fun HubSettings(
    scope: CoroutineScope,
    store: AppStore,
    neverEnd: MutableState<Boolean?>,
    minBits: MutableState<String?>,
    brbText: MutableState<String?>,
    guestCode: MutableState<String?>,
) {
    LabeledSwitch("Never end the stream", neverEnd.value == true) {
        neverEnd.value = it
        scope.launch(Dispatchers.IO) { applyProtection(store, it, neverEnd) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(minBits.value ?: "", { minBits.value = it }, Modifier.weight(1f), label = { Text("TTS minimum bits") }, singleLine = true)
        with(scope) { MinBitsButton(store, minBits) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(brbText.value ?: "", { brbText.value = it }, Modifier.weight(1f), label = { Text("BRB text") })
        BrbSaveButton(scope, store, brbText)
    }
    guestCode.value?.let { Text("Guest code: $it") }
}

@Composable
private fun LiveControls(
    webrtc: WebRtcEngine,
    srt: MutableState<SrtEngine?>,
    transport: String,
    ultrawide: MutableState<Boolean>,
    torch: MutableState<Boolean>,
    micMuted: MutableState<Boolean>,
) {
    if (webrtc.hasUltrawide) {
        LabeledSwitch("Ultrawide lens", ultrawide.value) {
            ultrawide.value = it
            if (transport == "srt") srt.value?.setLens(it) else webrtc.setLens(it)
        }
    }
    if (transport == "srt") {
        LabeledSwitch("Torch", torch.value) { torch.value = srt.value?.setTorch(it) == true && it }
    }
    LabeledSwitch("Mute microphone", micMuted.value) {
        micMuted.value = it
        srt.value?.micMuted = it
        if (transport != "srt") webrtc.micEnabled = !it
    }
}

@Composable
private fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/** Speaks the hub's tts.speak items (their sound first, mixed into the stream) and reports each done. */
private fun listenToHub(context: Context, client: HubClient, tts: MutableState<TextToSpeech?>, soundFx: SoundFx) {
    val speaker = TextToSpeech(context) {}
    speaker.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {}
        override fun onDone(utteranceId: String) = client.ttsDone(utteranceId)
        @Deprecated("Deprecated in Java") override fun onError(utteranceId: String) = client.ttsDone(utteranceId)
    })
    tts.value = speaker
    fun say(item: HubClient.TtsSpeakItem) {
        val text = item.sayUser?.let { "$it says ${item.text}" } ?: item.text
        speaker.speak(text, TextToSpeech.QUEUE_ADD, null, item.id)
    }
    client.onTtsSpeak = { item ->
        val url = item.soundUrl
        if (url == null) say(item) else soundFx.play(item.id, url) { say(item) }
    }
    client.onTtsCancel = { speaker.stop(); soundFx.cancel() }
}
