package dev.evdebex.connected.srtla

// Timing and congestion-window parameters for remote connections.
private const val CONNECT_PACE_MILLIS = 1000L
private const val CONNECT_TIMEOUT_MILLIS = 5000L
private const val DATA_PACKETS_FLUSH_COUNT = 15
private const val KEEPALIVE_INTERVAL_MILLIS = 1000L
/**
 * 65536 bytes is enough for any UDP datagram payload.
 */
private const val RECEIVE_BUFFER_SIZE = 65536
/**
 * Five seconds, the same span as CONNECT_TIMEOUT_MILLIS, expressed in nanoseconds.
 */
private const val RECEIVE_TIMEOUT_NANOS = 5_000_000_000L
private const val TAG = "Connected"
private const val WINDOW_DECREMENT = 100
private const val WINDOW_DEFAULT = 20
private const val WINDOW_INCREMENT = 30
private const val WINDOW_MAXIMUM = 60
private const val WINDOW_MINIMUM = 1
private const val WINDOW_MULTIPLY = 1000
private const val WINDOW_STABLE_MAXIMUM = 20
private const val WINDOW_STABLE_MINIMUM = 10
