package dev.evdebex.connected.srtla

/** A network transport backing a remote address. */
enum class LinkTransport { WIFI, CELLULAR, ETHERNET, OTHER }
