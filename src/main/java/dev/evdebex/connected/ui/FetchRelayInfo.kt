/*
 * Asks the hub for relay details at the stored relay origin and returns them as given.
 */
package dev.evdebex.connected.ui

import dev.evdebex.connected.AppStore
import dev.evdebex.connected.hub.HubApi

internal suspend fun fetchRelayInfo(store: AppStore): HubApi.RelayInfo? =
    HubApi.relayInfo(store.relayOrigin)
