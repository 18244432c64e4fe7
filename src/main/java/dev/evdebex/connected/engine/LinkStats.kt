package dev.evdebex.connected.engine

import dev.evdebex.connected.srt.BondedLink

enum class LinkState { LIVE, DEGRADED, CONNECTING, DOWN }

/** One link-health reading: send rate, round trip, loss fraction (0–1) and, when bonded, each link. */
data class LinkStats(
    val kbps: Int,
    val rttMs: Int,
    val loss: Double,
    val state: LinkState,
    val links: List<BondedLink> = emptyList(),
)
