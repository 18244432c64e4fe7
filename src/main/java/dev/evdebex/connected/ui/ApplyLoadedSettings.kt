/*
 * Copies settings fetched by loadSettings into the Compose state holders, turning the bit minimum
 * into text; any null argument clears its field rather than keeping the old value.
 */
package dev.evdebex.connected.ui

import androidx.compose.runtime.MutableState

internal fun applyLoadedSettings(
    protection: Boolean?,
    ttsMinBits: Int?,
    brbText: String?,
    guestCode: String?,
    neverEndState: MutableState<Boolean?>,
    minBitsState: MutableState<String?>,
    brbTextState: MutableState<String?>,
    guestCodeState: MutableState<String?>,
) {
    neverEndState.value = protection
    minBitsState.value = ttsMinBits?.toString()
    brbTextState.value = brbText
    guestCodeState.value = guestCode
}
