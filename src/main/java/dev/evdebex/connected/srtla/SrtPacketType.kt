package dev.evdebex.connected.srtla

/** Control packet types defined by the SRT protocol. */
object SrtPacketType {
    /** Control packet used to initiate and resume a connection. */
    const val HANDSHAKE = 0x0000
    /** Transports keep-alive messages between the sender and the receiver. */
    const val KEEP_ALIVE = 0x0001
    /** Acknowledges receipt of data packets. */
    const val ACK = 0x0002
    /** Negative acknowledgement ("loss report") sent to notify of lost packets. */
    const val NAK = 0x0003
    /** Warns the sender that the receiver is experiencing congestion or sluggishness. */
    const val CONGESTION_WARNING = 0x0004
    /** Shutdown request sent from either side to close a connection. */
    const val SHUTDOWN = 0x0005
    /** Acknowledges receipt of an ACK. */
    const val ACK_ACK = 0x0006
    /** Used by packet sender to request the receiver to drop TooLate packets. */
    const val DROP_REQ = 0x0007
    /** Reports an error from the peer. */
    const val PEER_ERROR = 0x0008
}
