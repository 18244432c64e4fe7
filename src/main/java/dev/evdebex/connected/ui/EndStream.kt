/*
 * Tells the hub at the stored relay origin, using the owner token, that streaming has ended.
 */
package dev.evdebex.connected.ui

import dev.evdebex.connected.AppStore
import dev.evdebex.connected.hub.HubApi

internal suspend fun endStream(store: AppStore) {
    HubApi.signalEnd(store.relayOrigin, store.ownerToken)
}
