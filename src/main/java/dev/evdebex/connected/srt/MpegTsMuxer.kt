package dev.evdebex.connected.srt

/**
 * Muxes the camera's encoded video and audio into MPEG-TS packets. Video is
 * H.265 as Annex B in PES (stream type 0x24); audio is ADTS AAC in PES
 * (stream type 0x0F).
 *
 * PAT/PMT are emitted at session start and every [PROGRAM_INTERVAL_US]. PCR rides
 * on audio packets every [PCR_INTERVAL_US] and runs [PCR_OFFSET_90K] behind the
 * audio PTS. Video and audio each have their own base PTS, shifted by
 * [BASE_GUARD_US]; video is held until the first keyframe, audio until video
 * has started.
 *
 * [onPackets] is invoked synchronously on the caller's thread.
 */
class MpegTsMuxer : TsMuxer {

    private companion object {
        const val PACKET_SIZE = 188
        const val HEADER_SIZE = 4
        const val BODY_SIZE = PACKET_SIZE - HEADER_SIZE // 184

        const val PAT_PID = 0x0000
        const val PMT_PID = 0x0FFF
        const val VIDEO_PID = 0x0100
        const val AUDIO_PID = 0x0101

        const val PROGRAM_NUMBER = 1
        const val STREAM_TYPE_HEVC = 0x24
        const val STREAM_TYPE_ADTS_AAC = 0x0F

        const val VIDEO_STREAM_ID = 0xE0
        const val AUDIO_STREAM_ID = 0xC0

        const val PES_HEADER_SIZE = 14 // 6 fixed + 3 optional + 5 PTS
        const val PES_OPTIONAL_SIZE = 8 // flags + header len + 5 PTS
        const val ADTS_HEADER_SIZE = 7

        const val SYNC_BYTE = 0x47
        const val TIMESTAMP_MASK = 0x1FFFFFFFFL // 33 bits

        /** Offset added to the first PTS so timestamps start above zero. */
        const val BASE_GUARD_US = 100_000L

        const val PCR_INTERVAL_US = 100_000L
        const val PROGRAM_INTERVAL_US = 100_000L

        /** Marks "not yet emitted", so the first interval check always passes. */
        const val NEVER = Long.MIN_VALUE / 2

        val NAL_START_CODE = byteArrayOf(0, 0, 0, 1)

        const val PCR_OFFSET_90K = 9_000L // PCR runs 100 ms behind PTS

        /** Lookup table for CRC-32/MPEG-2 (polynomial 0x04C11DB7). */
        val CRC_TABLE: IntArray = IntArray(256).also { table ->
            for (i in 0 until 256) {
                var crc = i shl 24
                repeat(8) {
                    // MSB-first: crc < 0 tests the top bit before it is shifted out.
                    crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
                }
                table[i] = crc
            }
        }
    }

    override var onPackets: ((ByteArray) -> Unit)? = null

    private var videoContinuity = 0
    private var audioContinuity = 0
    private var patContinuity = 0
    private var pmtContinuity = 0
    private var lastProgramPtsUs = NEVER
    private var lastPcrPtsUs = NEVER
    private var awaitingKeyframe = true

    private val patPayload = buildPat()
    private val pmtPayload = buildPmt()

    private var basePtsUs = 0L
    private var hasBase = false

    // Separate base for the audio PTS timeline.
    private var audioBasePtsUs = 0L
    private var hasAudioBase = false

    override fun startSession() {
        videoContinuity = 0
        audioContinuity = 0
        patContinuity = 0
        pmtContinuity = 0
        lastProgramPtsUs = NEVER
        lastPcrPtsUs = NEVER
        awaitingKeyframe = true
        hasBase = false
        hasAudioBase = false
        emitTables()
    }

    override fun writeVideo(annexB: ByteArray, ptsUs: Long, isKeyframe: Boolean,
                            paramSets: ByteArray?) {
        if (awaitingKeyframe) {
            if (!isKeyframe) return
            awaitingKeyframe = false
        }
        if (!hasBase) {
            // The first keyframe gets PTS BASE_GUARD_US, 9000 ticks at 90 kHz.
            basePtsUs = ptsUs - BASE_GUARD_US
            hasBase = true
        }
        val frameUs = ptsUs - basePtsUs
        // Drop frames that fall before the base instead of clamping them to PTS 0.
        if (frameUs < 0) return
        val videoPts = ticks90k(frameUs)
        maybeEmitTables(frameUs)
        // Parameter sets go in front of keyframes only, so a decoder joining at any keyframe can
        // configure itself.
        val annexBParams = if (isKeyframe) annexBParamSets(paramSets) else null
        val pes = buildVideoPes(videoPts, annexBParams, annexB)
        // random_access_indicator follows isKeyframe.
        onPackets?.invoke(packetize(VIDEO_PID, pes, isKeyframe, pcrBase = null))
    }

    override fun writeAudio(aac: ByteArray, ptsUs: Long, sampleRateHz: Int, channels: Int) {
        // Audio is dropped until a keyframe has set the video base, so no audio precedes the first
        // keyframe.
        if (!hasBase || awaitingKeyframe) return

        if (!hasAudioBase) {
            // The first audio PTS maps to BASE_GUARD_US, however far it sits from the first video
            // PTS.
            audioBasePtsUs = ptsUs
            hasAudioBase = true
        }
        // Audio PTS is shifted by BASE_GUARD_US like video.
        val audioTimeUs = ptsUs - audioBasePtsUs + BASE_GUARD_US
        // Only an input PTS more than BASE_GUARD_US earlier than the first audio PTS lands below
        // zero.
        if (audioTimeUs < 0) return

        val audioPts = ticks90k(audioTimeUs)

        // Set PCR every 100 ms of PTS, not based on bytes written.
        var pcrBase: Long? = null
        // Only audio packets carry a PCR, and its timing follows audio time alone.
        if (audioTimeUs - lastPcrPtsUs >= PCR_INTERVAL_US) {
            // PCR stays PCR_OFFSET_90K below the audio PTS.
            pcrBase = maxOf(0L, audioPts - PCR_OFFSET_90K)
            lastPcrPtsUs = audioTimeUs
        }

        maybeEmitTables(audioTimeUs)
        val pes = buildAudioPes(audioPts, aac, sampleRateHz, channels)
        // Every audio PES is marked as a random access point.
        onPackets?.invoke(packetize(AUDIO_PID, pes, true, pcrBase))
    }

    // -- PSI (PAT and PMT) ----------------------------------------------------

    private fun emitTables() {
        // Two 188-byte packets: PAT on PID 0, PMT on PMT_PID.
        val out = ByteArray(PACKET_SIZE * 2)
        writeHeader(out, 0, PAT_PID, pusi = true, adaptation = false)
        // Both payloads are exactly 184 bytes, so each table packet is header plus payload with no
        // adaptation field.
        System.arraycopy(patPayload, 0, out, HEADER_SIZE, BODY_SIZE)
        writeHeader(out, PACKET_SIZE, PMT_PID, pusi = true, adaptation = false)
        System.arraycopy(pmtPayload, 0, out, PACKET_SIZE + HEADER_SIZE, BODY_SIZE)
        onPackets?.invoke(out)
    }

    private fun maybeEmitTables(frameUs: Long) {
        if (frameUs - lastProgramPtsUs >= PROGRAM_INTERVAL_US) {
            emitTables()
            lastProgramPtsUs = frameUs
        }
    }

    // -- PESs -----------------------------------------------------------------

    private fun buildVideoPes(ptsTicks: Long, annexBParams: ByteArray?,
                              annexB: ByteArray): ByteArray {
        val pesData = ByteArray(PES_HEADER_SIZE + (annexBParams?.size ?: 0) + annexB.size)
        writePesHeader(pesData, VIDEO_STREAM_ID, pesData.size - PES_HEADER_SIZE, ptsTicks)
        var at = PES_HEADER_SIZE
        if (annexBParams != null) {
            System.arraycopy(annexBParams, 0, pesData, at, annexBParams.size)
            at += annexBParams.size
        }
        System.arraycopy(annexB, 0, pesData, at, annexB.size)
        return pesData
    }

    private fun writePesHeader(pes: ByteArray, streamId: Int, esLength: Int, ptsTicks: Long) {
        // The length field counts the bytes after itself: 3 optional-header bytes and 5 PTS bytes,
        // hence +8, then the payload.
        val pesPacketLength = esLength + PES_OPTIONAL_SIZE
        // Lengths of 0xFFFF or more are written as 0, the PES marker for an unbounded length.
        val packetLengthField = if (pesPacketLength >= 0xFFFF) 0 else pesPacketLength

        pes[0] = 0
        pes[1] = 0
        pes[2] = 1
        pes[3] = streamId.toByte()
        pes[4] = (packetLengthField ushr 8).toByte()
        pes[5] = packetLengthField.toByte()
        pes[6] = 0x84.toByte() // 10 00 0100: data aligned, PTS only
        pes[7] = 0x80.toByte() // PTS only
        pes[8] = 5             // PES header data bytes: 5 bytes PTS
        writePtsField(pes, 9, ptsTicks)
    }

    private fun annexBParamSets(paramSets: ByteArray?): ByteArray? {
        if (paramSets == null || paramSets.isEmpty()) return null
        // Config bytes that already begin with a start code are used as-is;
        // otherwise a 4-byte start code is prepended.
        if (paramSets.size >= 3 &&
            paramSets[0].toInt() == 0x00 &&
            paramSets[1].toInt() == 0x00 &&
            (paramSets[2].toInt() == 0x01 ||
                (paramSets.size >= 4 &&
                    paramSets[2].toInt() == 0x00 &&
                    paramSets[3].toInt() == 0x01))
        ) {
            return paramSets
        }
        return NAL_START_CODE + paramSets
    }

    private fun buildAudioPes(ptsTicks: Long, aac: ByteArray,
                              sampleRateHz: Int, channels: Int): ByteArray {
        val pesData = ByteArray(PES_HEADER_SIZE + ADTS_HEADER_SIZE + aac.size)
        writePesHeader(pesData, AUDIO_STREAM_ID, ADTS_HEADER_SIZE + aac.size, ptsTicks)
        writeAdtsHeader(pesData, PES_HEADER_SIZE, sampleRateHz, channels, aac.size)
        System.arraycopy(aac, 0, pesData, PES_HEADER_SIZE + ADTS_HEADER_SIZE, aac.size)
        return pesData
    }

    private fun writeAdtsHeader(buf: ByteArray, at: Int, sampleRateHz: Int,
                                channels: Int, aacLength: Int) {
        val samplingFrequencyIndex = samplingFrequencyIndex(sampleRateHz)
        // Channel configuration has 3 bits; anything outside 0..7 is written as 2.
        val ch = if (channels in 0..7) channels else 2
        // frame_length includes the 7-byte header: 200 bytes of AAC give 207.
        val frameLength = aacLength + ADTS_HEADER_SIZE

        buf[at] = 0xFF.toByte() // syncword high 8 bits
        buf[at + 1] = 0xF9.toByte() // id=1, layer=0, protection_absent=1
        // profile=AAC LC (2), sfi, channel config high bit
        buf[at + 2] = (0x40 or (samplingFrequencyIndex shl 2) or (ch ushr 2)).toByte()
        // channel config low 2 bits + frame length 13 bits (high)
        buf[at + 3] = (((ch and 3) shl 6) or (frameLength ushr 11)).toByte()
        buf[at + 4] = ((frameLength and 0x7FF) ushr 3).toByte()
        // 0x1F here and 0xFC next set buffer fullness to 0x7FF (variable rate) and
        // number_of_raw_data_blocks to 0.
        buf[at + 5] = (((frameLength and 7) shl 5) or 0x1F).toByte()
        buf[at + 6] = 0xFC.toByte()
    }

    // -- Byte stuffing (adaptation fields + stuffing bytes) ----------------------

    private fun packetize(pid: Int, pes: ByteArray, randomAccess: Boolean, pcrBase: Long?): ByteArray {
        val afWithPcr = if (pcrBase != null) 6 else 0            // PCR field bytes: 0 or 6
        // The first packet always has an adaptation field (length byte and flags), so 184 - 2 =
        // 182 payload bytes, or 176 with a PCR.
        val firstBodySpace = BODY_SIZE - 2 - afWithPcr            // 182 or 176
        val firstBodyBytes = minOf(firstBodySpace, pes.size)
        var remaining = pes.size - firstBodyBytes
        val middlePackets = remaining / BODY_SIZE
        val lastRemainder = remaining % BODY_SIZE
        val trailingPackets = trailingPacketCount(lastRemainder)

        val totalPackets = 1 + middlePackets + trailingPackets
        val out = ByteArray(totalPackets * PACKET_SIZE)
        val firstStuffing = firstBodySpace - firstBodyBytes
        writeHeader(out, 0, pid, pusi = true, adaptation = true)
        // adaptation_field_length excludes its own byte: flags (1) + PCR (0 or 6) + stuffing. A
        // 100-byte PES without PCR gives 1 + 0 + 82 = 83.
        out[HEADER_SIZE] = (1 + afWithPcr + firstStuffing).toByte()
        var flags = 0
        if (randomAccess) flags = flags or 0x40
        if (pcrBase != null) flags = flags or 0x10
        out[HEADER_SIZE + 1] = flags.toByte()
        if (pcrBase != null) {
            writePcrField(out, HEADER_SIZE + 2, pcrBase)
        }
        val stuffingStart = HEADER_SIZE + 2 + afWithPcr
        val stuffingEnd = stuffingStart + firstStuffing
        out.fill(0xFF.toByte(), stuffingStart, stuffingEnd)
        System.arraycopy(pes, 0, out, HEADER_SIZE + 2 + afWithPcr + firstStuffing, firstBodyBytes)

        var pos = PACKET_SIZE
        var pesPos = firstBodyBytes
        repeat(middlePackets) {
            writeHeader(out, pos, pid, pusi = false, adaptation = false)
            System.arraycopy(pes, pesPos, out, pos + HEADER_SIZE, BODY_SIZE)
            pos += PACKET_SIZE
            pesPos += BODY_SIZE
        }
        remaining = lastRemainder
        when (trailingPackets) {
            0 -> Unit
            1 -> {
                writeHeader(out, pos, pid, pusi = false, adaptation = true)
                // adaptation_field_length counts the flags byte plus 182 - remaining stuffing
                // bytes; 100 leftover bytes give 83, and 4 + 1 + 83 + 100 = 188.
                out[pos + HEADER_SIZE] = (183 - remaining).toByte()
                out[pos + HEADER_SIZE + 1] = 0
                val stuffingEnd = pos + HEADER_SIZE + 2 + (182 - remaining)
                out.fill(0xFF.toByte(), pos + HEADER_SIZE + 2, stuffingEnd)
                System.arraycopy(pes, pesPos, out, stuffingEnd, remaining)
            }
            2 -> {
                // 183 bytes: 182 follow a flags-only adaptation field, the last
                // byte goes into one more fully stuffed packet.
                writeHeader(out, pos, pid, pusi = false, adaptation = true)
                out[pos + HEADER_SIZE] = 1
                out[pos + HEADER_SIZE + 1] = 0
                System.arraycopy(pes, pesPos, out, pos + HEADER_SIZE + 2, 182)
                val next = pos + PACKET_SIZE
                writeHeader(out, next, pid, pusi = false, adaptation = true)
                // 182 is the flags byte plus 181 stuffing bytes, so the single remaining PES byte
                // lands on the packet's last byte.
                out[next + HEADER_SIZE] = 182.toByte()
                out[next + HEADER_SIZE + 1] = 0
                out.fill(0xFF.toByte(), next + HEADER_SIZE + 2, next + PACKET_SIZE - 1)
                out[next + PACKET_SIZE - 1] = pes[pesPos + 182]
            }
        }
        return out
    }

    /** Number of trailing packets needed for the last [lastRemainder] PES bytes. */
    private fun trailingPacketCount(lastRemainder: Int): Int = when (lastRemainder) {
        0 -> 0
        183 -> 2
        else -> 1
    }

    private fun writeHeader(out: ByteArray, at: Int, pid: Int, pusi: Boolean,
                            adaptation: Boolean) {
        out[at] = SYNC_BYTE.toByte()
        // The PID is 13 bits; its top 5 share byte 1 with the PUSI flag.
        out[at + 1] = ((if (pusi) 0x40 else 0) or (pid ushr 8)).toByte()
        out[at + 2] = pid.toByte()
        // adaptation_field_control: 01=payload only, 11=adaptation+payload
        val afc = 0x10 or (if (adaptation) 0x20 else 0x00)
        // The continuity counter runs mod 16 per PID; every packet here carries payload, so each
        // one advances it.
        out[at + 3] = (afc or nextContinuity(pid)).toByte()
    }

    private fun nextContinuity(pid: Int): Int {
        return when (pid) {
            PAT_PID -> patContinuity.also { patContinuity = (patContinuity + 1) and 0x0F }
            PMT_PID -> pmtContinuity.also { pmtContinuity = (pmtContinuity + 1) and 0x0F }
            VIDEO_PID -> videoContinuity.also { videoContinuity = (videoContinuity + 1) and 0x0F }
            AUDIO_PID -> audioContinuity.also { audioContinuity = (audioContinuity + 1) and 0x0F }
            else -> pmtContinuity.also { pmtContinuity = (pmtContinuity + 1) and 0x0F }
        }
    }

    /**
     * Converts to 90 kHz ticks: 100_000 us gives 9_000. Multiplying first keeps the
     * sub-millisecond part.
     */
    private fun ticks90k(frameUs: Long): Long = frameUs * 9L / 100L

    /** Writes the 5-byte PTS-only field (ITU-T H.222.0 §2.4.3.6). */
    private fun writePtsField(buf: ByteArray, at: Int, ticks: Long) {
        // PTS wraps at 33 bits.
        val v = ticks and TIMESTAMP_MASK
        // 0x21 supplies the '0010' prefix and the first marker bit; PTS[32..30] shift into bits
        // 3..1.
        buf[at] = (0x21 or ((v ushr 29).toInt() and 0x0E)).toByte() // '0010' + PTS[32..30] + 1
        buf[at + 1] = (v ushr 22).toByte()                            // PTS[29..22]
        buf[at + 2] = (0x01 or ((v ushr 14).toInt() and 0xFE)).toByte() // PTS[21..15] + 1
        buf[at + 3] = (v ushr 7).toByte()                             // PTS[14..7]
        buf[at + 4] = (0x01 or ((v shl 1).toInt() and 0xFE)).toByte()    // PTS[6..0] + 1
    }

    /** Writes the 6-byte PCR field: 33-bit base, 6 reserved bits, 9-bit extension. */
    private fun writePcrField(buf: ByteArray, at: Int, base: Long) {
        val b = base and TIMESTAMP_MASK
        // The reserved bits are set; the extension remains zero.
        buf[at] = ((b ushr 25) and 0xFF).toByte()
        buf[at + 1] = ((b ushr 17) and 0xFF).toByte()
        buf[at + 2] = ((b ushr 9) and 0xFF).toByte()
        buf[at + 3] = ((b ushr 1) and 0xFF).toByte()
        // The lowest base bit goes to bit 7; 0x7E fills the six reserved bits and leaves extension
        // bit 8 at 0.
        buf[at + 4] = ((((b and 1L).toInt()) shl 7) or 0x7E).toByte()
        buf[at + 5] = 0
    }

    private fun putU16(buf: ByteArray, at: Int, value: Int) {
        buf[at] = (value ushr 8).toByte()
        buf[at + 1] = value.toByte()
    }

    /**
     * Unlisted rates fall back to index 4, 44.1 kHz.
     */
    private fun samplingFrequencyIndex(sampleRateHz: Int): Int = when (sampleRateHz) {
        96_000 -> 0
        88_200 -> 1
        64_000 -> 2
        48_000 -> 3
        44_100 -> 4
        32_000 -> 5
        24_000 -> 6
        22_050 -> 7
        16_000 -> 8
        12_000 -> 9
        11_025 -> 10
        8_000 -> 11
        7_350 -> 12
        else -> 4
    }

    /** MPEG-2 PAT program map: program 1 -> PMT PID. */
    private fun buildPat(): ByteArray {
        val data = ByteArray(4)
        putU16(data, 0, PROGRAM_NUMBER)
        putU16(data, 2, 0xE000 or PMT_PID)
        return psiPayload(0x00, data)
    }

    /** MPEG-2 PMT listing H.265 video and AAC audio, with the PCR on the audio PID. */
    private fun buildPmt(): ByteArray {
        val streams = ByteArray(14)
        var i = 0
        // PCR PID and empty program info
        putU16(streams, i, 0xE000 or AUDIO_PID); i += 2
        // Reserved bits set, program_info_length 0.
        putU16(streams, i, 0xF000); i += 2
        // HEVC video stream
        streams[i++] = STREAM_TYPE_HEVC.toByte()
        putU16(streams, i, 0xE000 or VIDEO_PID); i += 2
        putU16(streams, i, 0xF000); i += 2 // 0 ES-info descriptor loop length
        // audio stream
        streams[i++] = STREAM_TYPE_ADTS_AAC.toByte()
        putU16(streams, i, 0xE000 or AUDIO_PID); i += 2
        putU16(streams, i, 0xF000); i += 2
        return psiPayload(0x02, streams)
    }

    /**
     * Wraps a PSI section in a transport packet payload: a leading pointer_field
     * byte (0) followed by the section with its `section_length` and CRC32.
     */
    private fun psiPayload(tableId: Int, sectionData: ByteArray): ByteArray {
        // section after the pointer_field: 8-byte short-section header + data + 4-byte CRC
        val section = ByteArray(8 + sectionData.size + 4)
        section[0] = tableId.toByte()
        // 5 = transport_stream_id or program_number (2) + version byte + section_number +
        // last_section_number. PAT: 4 + 9 = 13; PMT: 14 + 9 = 23.
        val sectionLength = sectionData.size + 5 + 4 // bytes after section_length, through the CRC
        // 0xB000 sets section_syntax_indicator and the reserved bits; section_length takes the low
        // 12 bits. The 1 written next is transport_stream_id in the PAT and program_number in the
        // PMT, where it has to equal PROGRAM_NUMBER.
        putU16(section, 1, 0xB000 or sectionLength)
        putU16(section, 3, 1) // transport_stream_id
        section[5] = 0xC1.toByte() // reserved=11 | version=0 | current_next=1
        // section_number and last_section_number are 0: each table is one section.
        section[6] = 0
        section[7] = 0
        System.arraycopy(sectionData, 0, section, 8, sectionData.size)
        val crc = crc32Mpeg2(section.copyOfRange(0, 8 + sectionData.size))
        // write the CRC at the end
        val end = 8 + sectionData.size
        section[end] = (crc ushr 24).toByte()
        section[end + 1] = (crc ushr 16).toByte()
        section[end + 2] = (crc ushr 8).toByte()
        section[end + 3] = crc.toByte()

        // Pad to the 184-byte payload body: pointer_field 0x00 + section + stuffing 0xFF.
        val payload = ByteArray(BODY_SIZE) { 0xFF.toByte() }
        payload[0] = 0
        System.arraycopy(section, 0, payload, 1, section.size)
        return payload
    }

    /** CRC-32/MPEG-2 over [data] (table-driven; the PSI section CRC). */
    private fun crc32Mpeg2(data: ByteArray): Int {
        // All-ones start, no reflection and no final XOR; the caller stores the result big-endian
        // after the section.
        var crc = -1 // 0xFFFFFFFF
        for (b in data) {
            crc = CRC_TABLE[((crc ushr 24) xor (b.toInt() and 0xFF)) and 0xFF] xor (crc shl 8)
        }
        return crc
    }
}
