package dev.evdebex.connected.ui

/**
 * Private to this file, so only code here uses these states.
 */
private enum class Phase { IDLE, CONNECTING, LIVE, RECONNECTING }
