/*
 * Renders a two-option segmented control that chooses the stream transport, stored under the keys
 * "srt" and "webrtc". Each button is selected when the shared state equals its key, and a click
 * writes that key to both the state and the store so the two stay in step.
 */
package dev.evdebex.connected.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.evdebex.connected.AppStore

@Composable
internal fun SingleChoiceSegmentedButtonRowScope.TransportButtons(
    store: AppStore,
    transportState: MutableState<String>,
) {
    // itemShape uses index and count to round the row's outer corners, so adding a third option
    // would require count = 3 on every button.
    SegmentedButton(
        selected = transportState.value == "srt",
        onClick = {
            transportState.value = "srt"
            store.setTransport("srt")
        },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        label = { Text("SRT (low latency)") },
    )
    SegmentedButton(
        selected = transportState.value == "webrtc",
        onClick = {
            transportState.value = "webrtc"
            store.setTransport("webrtc")
        },
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
        label = { Text("WebRTC") },
    )
}
