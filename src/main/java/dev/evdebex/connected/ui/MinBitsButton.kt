/*
 * Sends a minimum-bits value to the hub on the IO dispatcher, after normalising the text state so
 * the field shows exactly the number that was sent.
 */
package dev.evdebex.connected.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.evdebex.connected.AppStore
import dev.evdebex.connected.hub.HubApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

context(scope: CoroutineScope)
@Composable
internal fun MinBitsButton(
    store: AppStore,
    minBits: MutableState<String?>,
) {
    // Null, non-numeric or values below 1, such as "0" or "-5", all become 1.
    TextButton(
        onClick = {
            val parsed = (minBits.value?.toIntOrNull() ?: 1).coerceAtLeast(1)
            minBits.value = parsed.toString()
            scope.launch(Dispatchers.IO) {
                HubApi.setTtsMinBits(store.relayOrigin, store.ownerToken, parsed)
            }
        },
    ) { Text("Apply to hub") }
}
