package dev.evdebex.connected.ui

/**
 * The stream states the screen moves through.
 */
internal enum class Phase { IDLE, CONNECTING, LIVE, RECONNECTING }
