/*
 * Offers a choice between 720 and 1080 heights; each click sets the caller's Compose state, which
 * marks the selected button, and also the store's resolutionHeight.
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
internal fun SingleChoiceSegmentedButtonRowScope.HeightButtons(
    store: AppStore,
    height: MutableState<Int>,
) {
    // If the state holds any other height, neither button shows as selected.
    SegmentedButton(
        selected = height.value == 720,
        onClick = { height.value = 720; store.resolutionHeight = 720 },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
    ) { Text("720p") }
    SegmentedButton(
        selected = height.value == 1080,
        onClick = { height.value = 1080; store.resolutionHeight = 1080 },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
    ) { Text("1080p") }
}
