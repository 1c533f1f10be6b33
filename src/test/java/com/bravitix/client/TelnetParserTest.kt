/*
 * Feeds raw byte arrays to TelnetParser and checks its negotiation replies, its decoding of MSDP
 * and GMCP subnegotiations, and plain text carried across reads.
 */
package com.bravitix.client

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TelnetParserTest {
    /**
     * Turns Ints into bytes, so values above 127 such as IAC wrap to negative bytes.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private val IAC = 255; private val SB = 250; private val SE = 240

    @Test fun negotiationReplies() {
        val r = TelnetParser(100, 40).process(b(IAC, 251, 201, IAC, 253, 31, IAC, 251, 99))
        assertArrayEquals(b(IAC, 253, 201), r.responses[0])           // WILL GMCP -> DO GMCP
        assertArrayEquals(b(IAC, 251, 31), r.responses[1])            // DO NAWS -> WILL NAWS
        // The width 100 and height 40 given to the constructor go out as two-byte values, high
        // byte first.
        assertArrayEquals(b(IAC, SB, 31, 0, 100, 0, 40, IAC, SE), r.responses[2]) // then the size
        assertArrayEquals(b(IAC, 254, 99), r.responses.last())        // unknown option refused
    }

    @Test fun msdpAndGmcpDecoding() {
        // MSDP and GMCP frames and plain text sit in one buffer and must be split apart by a
        // single call.
        val msdp = b(IAC, SB, 69, 1) + "ROOM_NAME".toByteArray() + b(2) + "Temple".toByteArray() + b(IAC, SE)
        val gmcp = b(IAC, SB, 201) + "Room.Info {\"num\":3}".toByteArray() + b(IAC, SE)
        val r = TelnetParser().process(msdp + gmcp + "hi".toByteArray())
        assertEquals("Temple", r.msdp["ROOM_NAME"])
        assertEquals("Room.Info" to "{\"num\":3}", r.gmcp.single())
        assertEquals("hi", r.text)
    }

    @Test fun utf8CharacterSplitAcrossReads() {
        val p = TelnetParser()
        val e = "é".toByteArray()
        // The parser holds back the first byte of "é" until the next read completes it, so no
        // broken character is emitted.
        assertEquals("a", p.process("a".toByteArray() + e[0]).text)
        assertEquals("éb", p.process(byteArrayOf(e[1]) + "b".toByteArray()).text)
    }
}
