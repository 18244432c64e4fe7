/*
 * Holds the integer codes that tag SRTLA control packets; each family shares one high byte.
 */
package dev.evdebex.connected.srtla

/** SRTLA packet type constants. */
object SrtlaPacketType {
    const val KEEPALIVE = 0x1000
    const val ACK = 0x1100
    const val REG1 = 0x1200
    const val REG2 = 0x1201
    const val REG3 = 0x1202
    /**
     * The 0x121x codes sit beside the 0x120x registration codes under high byte 0x12.
     */
    const val REG_ERR = 0x1210
    const val REG_NGP = 0x1211
    const val REG_NAK = 0x1212
}
