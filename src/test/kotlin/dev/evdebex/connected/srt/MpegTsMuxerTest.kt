/*
 * Tests MpegTsMuxer through the packets it hands to onPackets, split by the tsPackets helper into
 * 188-byte packets. Each session starts with a PAT and a PMT whose CRCs check. Video is held back
 * until a keyframe, and audio until video. Timestamps are rebased so the first one lands at 9000
 * ticks of the 90 kHz clock, and a new session resets that base. A PES of any size fills whole
 * packets. In the assertions, PID 0x100 carries video and 0x101 carries audio.
 */
package dev.evdebex.connected.srt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MpegTsMuxerTest {
    private val out = ArrayList<ByteArray>()
    private val muxer = MpegTsMuxer().apply { onPackets = { out += it } }
    /**
     * Flattens every chunk the muxer emitted into packets; tsPackets throws if a chunk is not a
     * whole number of packets.
     */
    private fun packets() = out.flatMap { tsPackets(it) }

    /** CRC-32/MPEG-2 bit by bit; over a section with its own CRC appended it gives 0. */
    private fun crc(data: ByteArray): Int {
        // The register starts at all ones and shifts most significant bit first, with no final
        // inversion. A negative Int means the top bit is set, so the polynomial is xored in after
        // that shift.
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    @Test
    fun `session starts with PAT and PMT whose CRCs check`() {
        muxer.startSession()
        // The first two packets after startSession are taken as the PAT and the PMT.
        val (pat, pmt) = packets()
        assertEquals(0, pat.pid)
        assertEquals(0x0FFF, pmt.pid)
        for (p in listOf(pat, pmt)) {
            // Payload byte 0 is the pointer field, so skipping it puts the table id at the
            // section's start.
            val section = p.payload.copyOfRange(1, p.payload.size)
            // section_length is the low 4 bits of byte 1 together with byte 2. The section spans 3
            // header bytes plus that length, CRC included, so the CRC over it must be 0.
            val length = ((section[1].toInt() and 0x0F) shl 8) or (section[2].toInt() and 0xFF)
            assertEquals(0, crc(section.copyOf(3 + length)))
        }
        // The PAT points program 1 at the PMT PID.
        assertEquals(0x0FFF, ((pat.payload[11].toInt() and 0x1F) shl 8) or (pat.payload[12].toInt() and 0xFF))
        // The PMT lists HEVC video and ADTS AAC audio.
        assertEquals(0x24, pmt.payload[13].toInt())
        assertEquals(0x0F, pmt.payload[18].toInt())
    }

    @Test
    fun `video waits for a keyframe and audio waits for video`() {
        muxer.startSession()
        out.clear()
        // Audio before any video, and video without a keyframe, both produce no output at all.
        muxer.writeAudio(ByteArray(10), 0, 48_000, 1)
        muxer.writeVideo(ByteArray(50), 1_000, isKeyframe = false, paramSets = null)
        assertTrue(out.isEmpty())

        val params = byteArrayOf(0, 0, 0, 1, 0x40, 1)
        // The keyframe is at 2 s of encoder time, yet its PTS comes out as 9000, so timestamps are
        // not carried over as they are.
        muxer.writeVideo(ByteArray(50) { 7 }, 2_000_000, isKeyframe = true, paramSets = params)
        val video = packets().filter { it.pid == 0x100 }
        assertEquals(0x40, video[0].adaptationFlags and 0x40) // random access
        val pes = video[0].payload
        assertEquals(9_000L, ptsOf(pes)) // the first keyframe sits BASE_GUARD_US (100 ms) in
        // The PES header here is 14 bytes, 9 fixed plus 5 for the PTS, so the parameter sets start
        // at byte 14.
        assertArrayEquals(params, pes.copyOfRange(14, 20)) // parameter sets lead the keyframe

        out.clear()
        // The first audio after video, at 5.0 s of encoder time, also lands at 9000. The next one,
        // 100 ms later, lands 9000 ticks further on, at 18000.
        muxer.writeAudio(ByteArray(10), 5_000_000, 48_000, 1)
        muxer.writeAudio(ByteArray(10), 5_100_000, 48_000, 1)
        val audio = packets().filter { it.pid == 0x101 }
        assertEquals(listOf(9_000L, 18_000L), audio.map { ptsOf(it.payload) })
        // PCR runs 9000 ticks behind the audio PTS.
        assertEquals(listOf(0L, 9_000L), audio.map { it.pcrBase })
        // Byte 14 is the first byte after the PES header, so the audio frame goes out with an ADTS
        // header in front of the 10 raw bytes.
        assertEquals(0xFF, audio[0].payload[14].toInt() and 0xFF) // ADTS sync
    }

    @Test
    fun `a new session after a reconnect starts a new timeline`() {
        muxer.startSession()
        muxer.writeVideo(ByteArray(50), 5_000_000, isKeyframe = true, paramSets = null)
        muxer.writeAudio(ByteArray(10), 5_000_000, 48_000, 1)
        // The restarted encoders count from below the first session's timestamps.
        muxer.startSession()
        out.clear()
        // Both streams restart at 1 ms of encoder time, below the first session's 5 s, and both
        // PTS values still come out as 9000.
        muxer.writeVideo(ByteArray(50), 1_000, isKeyframe = true, paramSets = null)
        muxer.writeAudio(ByteArray(10), 1_000, 48_000, 1)
        assertEquals(listOf(9_000L, 9_000L), packets().filter { it.pid == 0x100 || it.pid == 0x101 }.map { ptsOf(it.payload) })
    }

    @Test
    fun `PES of any length fills whole 188-byte packets, including the 183-byte remainder`() {
        muxer.startSession()
        // 182 bytes fit the first packet; the rest is 0, 1, 183 and 184 + 183 bytes.
        for (rest in listOf(0, 1, 100, 183, 184 + 183)) {
            out.clear()
            // The payload is sized so the PES totals 182 + rest bytes, 14 of them header. Values
            // cycle modulo 251 so a misplaced chunk would show in the byte compare.
            val annexB = ByteArray(182 + rest - 14) { (it % 251).toByte() }
            muxer.writeVideo(annexB, 1_000_000L + rest, isKeyframe = true, paramSets = null)
            val video = packets().filter { it.pid == 0x100 }
            // Joining every video packet's payload, adaptation fields excluded, must give back
            // exactly the PES. Any padding in the last packet therefore has to sit in the
            // adaptation field.
            val pes = video.fold(ByteArray(0)) { acc, p -> acc + p.payload }
            assertEquals("rest $rest", 182 + rest, pes.size)
            assertArrayEquals(annexB, pes.copyOfRange(14, pes.size))
        }
    }
}
