/*
 * Checks two text helpers on fixed strings: ANSI stripping of SGR colour and charset-select
 * escapes plus the BEL control character, and channel detection on sample lines.
 */
package com.bravitix.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AnsiAndChannelTest {
    @Test fun stripRemovesColoursAndCharsetSelects() {
        assertEquals("red plain", AnsiStripper.strip("\u001B[1;31mred\u001B[0m \u001B(Bplain"))
        assertEquals("ab", AnsiStripper.stripAndScrub("a\u0007b"))
    }

    @Test fun detectsChannels() {
        assertEquals("Tell", ChannelDetector.detectWithCustom("Bob tells you, 'hello'", emptyList()))
        assertEquals("Say", ChannelDetector.detectWithCustom("Bob says, 'hi all'", emptyList()))
        assertEquals("OOC", ChannelDetector.detectWithCustom("[OOC: Bob] hi", emptyList()))
        assertNull(ChannelDetector.detectWithCustom("A goblin arrives from the north.", emptyList()))
        // A hit from a custom channel comes back as "custom_" plus its name, so it cannot clash
        // with a built-in channel such as "Say".
        assertEquals("custom_Trade", ChannelDetector.detectWithCustom("[Trade] Bob: wts sword", listOf(CustomChannel(name = "Trade", patternString = "^\\[Trade\\]"))))
    }
}
