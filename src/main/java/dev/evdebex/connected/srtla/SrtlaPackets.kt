package dev.evdebex.connected.srtla

import java.security.SecureRandom

/**
 * Packet sizes
 */
const val SRTLA_GROUP_ID_SIZE = 256

const val SRT_CONTROL_TYPE_SIZE = 2

const val MPEGTS_PACKET_SIZE = 188

/**
 * Useful constant values
 */

/**
 * This function creates a buffer of the specified size for an SRT control packet of the given
 * type. Other relevant field(s) are not filled in.
 */
fun createSrtlaPacket(
    type: Int,
    length: Int
): ByteArray {
    val buffer = ByteArray(length)
    buffer.setUInt16Be(type or SRT_CONTROL_PACKET_TYPE_BIT)
    return buffer
}

const val MPEGTS_SYNC_BYTE = 0x47
val MPEGTS_NULL_PACKET = ByteArray(MPEGTS_PACKET_SIZE).apply {
    // Header bytes 1-2 carry the PID 0x1fff, which marks a null packet
    // adaptation_field_control is set to 0b01 to indicate no adaptation
    // field is being used; payload only
    this.setUInt32Be((MPEGTS_SYNC_BYTE.toUInt() shl 24) or 0x1fff00u or 0x10u)
}

/**
 * Checks whether the SRT packet is a data packet (control bit not set).
 */
fun isSrtDataPacket(packet: ByteArray): Boolean {
    return (packet[0].toInt() and 0x80) == 0
}

const val SRT_CONTROL_PACKET_TYPE_BIT = 0x8000
/**
 * Gets the type of the SRT control packet.
 */
fun getSrtControlPacketType(packet: ByteArray): Int {
    return packet.getUInt16Be(0) and 0x7fff
}

/**
 * Gets the SRT sequence number.
 */
fun getSrtSequenceNumber(packet: ByteArray, offset: Int = 0): UInt {
    // uint32_be
    return packet.getUInt32Be(offset)
}

/**
 * Checks if the given SRT sequence number is acknowledged by the given ack.
 */
fun isSrtSnAcked(sn: UInt, ackSn: UInt): Boolean {
    if (sn < ackSn) {
        return ackSn - sn < 100000000u
    } else {
        return sn - ackSn > 100000000u
    }
}

/**
 * Checks whether or not the given NAK entry starts an SRT sequence number range.
 */
fun isSrtSnRange(sn: UInt): Boolean {
    return (sn and 0x80000000u) == 0x80000000u
}

/**
 * Processes the SRT NAK packet buffer and calls callback for each individual sequence number.
 */
fun processSrtNak(packet: ByteArray, onNak: (UInt) -> Unit) {
    // Loss entries start right after the 16-byte SRT control header
    var i = 16
    while (i <= packet.size - 4) {
        var loss = packet.getUInt32Be(i)
        i += 4
        val isRange = isSrtSnRange(loss)
        if (!isRange) {
            onNak(loss)
            continue
        }
        if (i > packet.size - 4) {
            break
        }
        loss = loss and 0x7fffffffu
        val upper = packet.getUInt32Be(i)
        i += 4
        for (k in loss..upper) {
            onNak(k)
        }
    }
}

/**
 * Utility functions
 */

fun ByteArray.getUInt16Be(offset: Int = 0): Int {
    return ((this[offset].toInt() and 0xff) shl 8) or (this[offset + 1].toInt() and 0xff)
}

fun ByteArray.getUInt32Be(offset: Int = 0): UInt {
    return (((this[offset].toUInt() and 0xffu) shl 24)
            or ((this[offset + 1].toUInt() and 0xffu) shl 16)
            or ((this[offset + 2].toUInt() and 0xffu) shl 8)
            or (this[offset + 3].toUInt() and 0xffu))
}

fun ByteArray.getInt64Be(offset: Int = 0): Long {
    var result = 0L
    for (i in 0 until 8) {
        result = (result shl 8) or (this[offset + i].toLong() and 0xff)
    }
    return result
}

fun ByteArray.setUInt16Be(value: Int, offset: Int = 0) {
    this[offset] = (value ushr 8).toByte()
    this[offset + 1] = (value).toByte()
}

fun ByteArray.setUInt32Be(value: UInt, offset: Int = 0) {
    this[offset] = (value shr 24).toByte()
    this[offset + 1] = (value shr 16).toByte()
    this[offset + 2] = (value shr 8).toByte()
    this[offset + 3] = value.toByte()
}

fun ByteArray.setInt64Be(value: Long, offset: Int = 0) {
    for (i in 0 until 8) {
        this[offset + i] = (value shr (8 * (8 - 1 - i))).toByte()
    }
}

private val secureRandom = SecureRandom()
fun randomBytes(length: Int): ByteArray {
    return ByteArray(length).apply { secureRandom.nextBytes(this) }
}

fun isSrtPacketType(type: Int): Boolean {
    return type in SrtPacketType.HANDSHAKE..SrtPacketType.PEER_ERROR
}

// Known SRTLA packet types
fun isSrtlaPacketType(type: Int): Boolean {
    return when (type) {
        SrtlaPacketType.KEEPALIVE,
        SrtlaPacketType.ACK,
        SrtlaPacketType.REG1,
        SrtlaPacketType.REG2,
        SrtlaPacketType.REG3,
        SrtlaPacketType.REG_ERR,
        SrtlaPacketType.REG_NGP,
        SrtlaPacketType.REG_NAK,
        -> true

        else -> false
    }
}
