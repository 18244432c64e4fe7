/*
 * Sends the current break text to the hub, using an empty string when the state holds null.
 */
package dev.evdebex.connected.ui

import androidx.compose.runtime.MutableState
import dev.evdebex.connected.AppStore
import dev.evdebex.connected.hub.HubApi

internal suspend fun saveBrbText(store: AppStore, brbTextState: MutableState<String?>) {
    HubApi.setBrbText(store.relayOrigin, store.ownerToken, brbTextState.value ?: "")
}
