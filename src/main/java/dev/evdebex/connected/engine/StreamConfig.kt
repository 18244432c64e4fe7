package dev.evdebex.connected.engine

/** What one stream is sent as; [ingestUrl] is the relay's WHIP endpoint (WebRTC only). */
data class StreamConfig(
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrateCeilingKbps: Int,
    val deviceRotationDegrees: Int = 0,
    val ingestUrl: String = "",
)
