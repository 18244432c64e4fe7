/*
 * Hides the hold hint after 1.6 seconds, unless the coroutine is cancelled first.
 */
package dev.evdebex.connected.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetHoldHint(holdHint: MutableState<Boolean>) {
    delay(1600L)
    holdHint.value = false
}
