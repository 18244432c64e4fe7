/*
 * Builds an SRT target from relay info and stored settings, then starts the engine with it.
 */
package dev.evdebex.connected.ui

import dev.evdebex.connected.AppStore
import dev.evdebex.connected.engine.StreamConfig
import dev.evdebex.connected.hub.HubApi
import dev.evdebex.connected.srt.SrtEngine

internal suspend fun startSrt(
    engine: SrtEngine,
    config: StreamConfig,
    host: String,
    relay: HubApi.RelayInfo?,
    store: AppStore,
) {
    // Falls back to port 8890 when there is no relay info or it has no SRT port.
    val srtPort = relay?.srtPort ?: 8890
    // The store keeps latency in seconds, so a value of 2 becomes 2000 milliseconds.
    val srtLatencyMillis = store.srtLatencySeconds * 1000
    val bonded = store.bonded
    // Only bonded mode gets an SRTLA port, the relay's or else 8895; unbonded mode passes null.
    val srtlaPort = if (store.bonded) relay?.srtlaPort ?: 8895 else null
    engine.start(config, SrtEngine.Target(host, srtPort, srtLatencyMillis, bonded, srtlaPort))
}
