/*
 * Waits six seconds, then clears the error only if it still starts with "Locked".
 */
package dev.evdebex.connected.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearLockedError(errorMessage: MutableState<String?>) {
    delay(6_000L)
    if (errorMessage.value?.startsWith("Locked") == true) errorMessage.value = null
}
