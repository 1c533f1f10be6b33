package com.bravitix.client

import org.json.JSONObject

/**
 * A single slot in a wizard-compiled trigger pattern.
 *
 * [kind] is one of:
 *  - "literal"   — exact text match only; [text] holds the literal string
 *  - "me"        — this player
 *  - "player"    — any player name
 *  - "word"      — any word
 *  - "number"    — any number
 *  - "anything"  — any run of text
 */
data class WizardPatternToken(
    val text: String,
    val kind: String
) {
    companion object {
        /**
         * These values are written to JSON verbatim by toJson, so changing one stops previously
         * saved tokens from matching it.
         */
        const val LITERAL = "literal"
        const val PLAYER  = "player"
        const val WORD    = "word"
        const val NUMBER  = "number"
        const val ANYTHING = "anything"
        const val ME      = "me"

        // Capture kinds paired with their display labels.
        val CAPTURE_KINDS: List<Pair<String, String>> = listOf(
            ME      to "This player (me)",
            PLAYER  to "Any player",
            WORD    to "Any word",
            NUMBER  to "Any number",
            ANYTHING to "Any text"
        )

        /**
         * A missing "kind" reads as a literal and a missing "text" as an empty string, so even a
         * bare {} parses.
         */
        fun fromJson(json: JSONObject) = WizardPatternToken(
            text = json.optString("text", ""),
            kind = json.optString("kind", LITERAL)
        )
    }

    fun toJson(): JSONObject = JSONObject().also {
        it.put("text", text)
        it.put("kind", kind)
    }
}
