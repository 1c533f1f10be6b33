package com.bravitix.client

/**
 * Strip ANSI escape codes from MUD output, optionally also scrubbing
 * leftover control characters.
 */
object AnsiStripper {

    private const val ESC = "\u001B"
    /**
     * BEL is one of the two OSC terminators. The other is ESC followed by a backslash.
     */
    private const val BEL = "\u0007"

    // Matches any ANSI escape sequence (colors, cursor moves, screen clears,
    // mode sets, character-set selectors, alt-buffer switches, OSC).
    //
    // Notable letter ranges to cover:
    //   m (SGR colors), H/f (cursor home), A-D (cursor up/down/fwd/back),
    //   J/K (erase), s/u (save/restore cursor), l/h (mode reset/set - the
    //   `[?1049l` etc.), r (set scroll region), n (device status), c (DA),
    //   ~ (function keys), t/g/q (assorted).
    // Plus DEC private modes via `[?...X`, character set selects via
    // `(B`, `)B`, etc., and DECKPAM `=`/`>`.
    private val ALL_ANSI = Regex(
        ESC +
        "(?:" +
            // CSI: ESC [ ... final-byte
            "\\[[?!>=]?[0-9;]*[A-Za-z~]|" +
            // Character set selects: ESC ( B, ESC ) 0
            "[()][A-Za-z0-9]|" +
            // Single-char escapes: ESC M, ESC D, ESC E, ESC 7, ESC 8, ESC c, ESC =, ESC >
            "[MDEH78c=>B0UK()]|" +
            // OSC (window title etc.): ESC ] ... BEL or ESC\
            "\\].*?(?:" + ESC + "\\\\|" + BEL + ")" +
        ")"
    )

    /**
     * An OSC with no terminator does not match, so its text stays. A lone ESC also survives here
     * and is only dropped by stripAndScrub.
     */
    fun strip(text: String): String = text.replace(ALL_ANSI, "")

    /**
     * Strip PLUS drop any leftover control char, keeping only tab,
     * printable ASCII and characters from U+00A0 up.
     */
    fun stripAndScrub(text: String): String {
        // The order matters. Scrubbing first would delete ESC and leave bodies like "[31m" as
        // visible text.
        val stripped = strip(text)
        val sb = StringBuilder(stripped.length)
        for (ch in stripped) {
            val c = ch.code
            when {
                ch == '\t' -> sb.append(ch)          // keep tab
                c >= 0x20 && c < 0x7F -> sb.append(ch) // printable ASCII
                // 0x7F through 0x9F (DEL and the C1 controls) fall through to the else branch and
                // are dropped.
                c >= 0xA0 -> sb.append(ch)             // NBSP and above
                else -> { /* drop other control chars + DEL */ }
            }
        }
        return sb.toString()
    }
}
