/*
 * Sends the requested protection value to the hub and, if the call reports failure, sets the
 * switch state to the opposite of what was requested, undoing the optimistic toggle.
 */
package dev.evdebex.connected.ui

import androidx.compose.runtime.MutableState
import dev.evdebex.connected.AppStore
import dev.evdebex.connected.hub.HubApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyProtection(
    store: AppStore,
    value: Boolean,
    neverEndState: MutableState<Boolean?>,
) {
    val ok = HubApi.setProtection(store.relayOrigin, store.ownerToken, value)
    // Revert the switch when the hub did not accept the change.
    if (!ok) {
        // Compose state is written on the main dispatcher because this suspend function may be
        // called from a background coroutine.
        withContext(Dispatchers.Main) {
            neverEndState.value = !value
        }
    }
}
