/*
 * Tests two SRT helpers: processSrtNak, which walks the loss list that follows a 16-byte header,
 * and isSrtSnAcked, which compares 31-bit sequence numbers across the wrap.
 */
package dev.evdebex.connected.srtla

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SrtlaPacketsTest {
    /**
     * Builds a NAK with a 16-byte header left zero, followed by each entry as a big-endian 32-bit
     * word.
     */
    private fun nak(vararg entries: UInt) = ByteArray(16 + entries.size * 4).also { p ->
        entries.forEachIndexed { i, e -> p.setUInt32Be(e, 16 + i * 4) }
    }

    @Test
    fun `NAK lists single numbers and inclusive ranges, and a cut-off range is skipped`() {
        val seen = ArrayList<UInt>()
        // 5 is a single number. 10 with the top bit set opens a range that the next word, 12,
        // closes, giving 10, 11 and 12. 20 is single. 30 opens a range with no closing word, so it
        // is skipped.
        processSrtNak(nak(5u, 0x80000000u or 10u, 12u, 20u, 0x80000000u or 30u)) { seen += it }
        assertEquals(listOf(5u, 10u, 11u, 12u, 20u), seen)
    }

    @Test
    fun `acked means before the ack number, also across the wrap`() {
        // A number counts as acked only when it is strictly before the ack number.
        assertTrue(isSrtSnAcked(99u, 100u))
        assertFalse(isSrtSnAcked(100u, 100u))
        assertFalse(isSrtSnAcked(101u, 100u))
        // Near the top of the 31-bit range, a small ack number comes after a large sequence number.
        assertTrue(isSrtSnAcked(0x7FFFFFF0u, 5u))
        assertFalse(isSrtSnAcked(5u, 0x7FFFFFF0u))
    }
}
