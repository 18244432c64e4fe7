/*
 * Fetches four settings from the hub one after another, then writes all of them to UI state
 * together on the main dispatcher. The state holders change only after every fetch has returned,
 * so the screen never shows a mix of old and new values.
 */
package dev.evdebex.connected.ui

import androidx.compose.runtime.MutableState
import dev.evdebex.connected.AppStore
import dev.evdebex.connected.hub.HubApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSettings(
    store: AppStore,
    neverEndState: MutableState<Boolean?>,
    minBitsState: MutableState<String?>,
    brbTextState: MutableState<String?>,
    guestCodeState: MutableState<String?>,
) {
    // Origin and token are read once, so all four requests use the same values.
    val relayOrigin = store.relayOrigin
    val ownerToken = store.ownerToken
    val protection = HubApi.protection(relayOrigin, ownerToken)
    val ttsMinBits = HubApi.ttsMinBits(relayOrigin, ownerToken)
    // Unlike the other three requests, this one sends no owner token.
    val brbText = HubApi.brbText(relayOrigin)
    val guestCode = HubApi.guestCode(relayOrigin, ownerToken)
    // Any fetch that returned null clears its field here.
    withContext(Dispatchers.Main) {
        applyLoadedSettings(
            protection = protection,
            ttsMinBits = ttsMinBits,
            brbText = brbText,
            guestCode = guestCode,
            neverEndState = neverEndState,
            minBitsState = minBitsState,
            brbTextState = brbTextState,
            guestCodeState = guestCodeState,
        )
    }
}
