package dev.evdebex.connected.srtla

/** Bridges [RemoteConnection] events to the SRTLA client. */
interface RemoteConnectionDelegate {
    /**
     * Of these callbacks, only this one and remoteConnectionOnRegNgp receive the connection that
     * raised the event.
     */
    fun remoteConnectionOnSocketConnected(connection: RemoteConnection)
    fun remoteConnectionOnRegistered()
    fun remoteConnectionOnSrtAck(sn: UInt)
    fun remoteConnectionOnReg2(groupId: ByteArray)
    fun remoteConnectionOnSrtNak(sn: UInt)
    fun remoteConnectionOnRegNgp(connection: RemoteConnection)
    fun remoteConnectionPacketHandler(packet: ByteArray)
    /** Reports an SRTLA ACK for [sn]. */
    fun remoteConnectionOnSrtlaAck(sn: UInt)
}
