package com.bravitix.client

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Pull the player a private message/tell is with out of a server line.
 * Covers CK's native tell formats:
 *
 * - incoming:  "Bob tells you, '...'"               -> partner "Bob"
 * - outgoing:  "You tell Bob, ~..."                 -> partner "Bob"
 * - transmit:  "You send a transmission to Bob, ..." -> partner "Bob"
 */
object TellPartner {
    /**
     * The anchor means the line must start with the phrase. \w+ captures a single word (letters,
     * digits or underscore), so a multi-word name yields only its first word.
     */
    private val incoming = Regex("^(\\w+) tells you,", RegexOption.IGNORE_CASE)
    private val outgoing = Regex("^You tell (\\w+),", RegexOption.IGNORE_CASE)
    private val transmit = Regex("^You send a transmission to (\\w+),", RegexOption.IGNORE_CASE)

    /** The conversation partner's name, or null if [stripped] isn't a tell. */
    fun extract(stripped: String): String? =
        incoming.find(stripped)?.groupValues?.getOrNull(1)
            ?: outgoing.find(stripped)?.groupValues?.getOrNull(1)
            ?: transmit.find(stripped)?.groupValues?.getOrNull(1)
}
