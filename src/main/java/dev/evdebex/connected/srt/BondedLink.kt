package dev.evdebex.connected.srt

/**
 * One transport in a bonded SRT group. [transport] is the transport's wire string;
 * [registered] tells whether this member is currently registered in the group.
 */
data class BondedLink(
    val transport: String,
    val registered: Boolean,
)
