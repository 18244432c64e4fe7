package dev.evdebex.connected.srt

/** Test helper: splits MPEG-TS into packets and reassembles each PID's payload. */
class TsPacket(val bytes: ByteArray) {
    val pid get() = ((bytes[1].toInt() and 0x1F) shl 8) or (bytes[2].toInt() and 0xFF)
    val pusi get() = bytes[1].toInt() and 0x40 != 0
    private val hasAdaptation get() = bytes[3].toInt() and 0x20 != 0
    val adaptationFlags get() = if (hasAdaptation && bytes[4].toInt() != 0) bytes[5].toInt() and 0xFF else 0
    val payload: ByteArray get() = bytes.copyOfRange(if (hasAdaptation) 5 + (bytes[4].toInt() and 0xFF) else 4, 188)

    /** The 33-bit PCR base, or null when the packet carries none. */
    val pcrBase: Long? get() = if (adaptationFlags and 0x10 == 0) null else
        (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (bytes[6 + i].toLong() and 0xFF) } shl 1 or
            ((bytes[10].toLong() and 0x80) ushr 7)
}

fun tsPackets(data: ByteArray): List<TsPacket> {
    require(data.size % 188 == 0) { "TS data of ${data.size} bytes" }
    return (0 until data.size / 188).map { TsPacket(data.copyOfRange(it * 188, it * 188 + 188)) }
}

/** PTS from a PES header starting at [at]. */
fun ptsOf(pes: ByteArray, at: Int = 0): Long {
    val b = { i: Int -> pes[at + 9 + i].toLong() and 0xFF }
    return ((b(0) shr 1) and 7 shl 30) or (b(1) shl 22) or ((b(2) shr 1) shl 15) or (b(3) shl 7) or (b(4) shr 1)
}
