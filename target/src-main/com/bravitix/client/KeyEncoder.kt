package com.bravitix.client

/**
 * Maps Android hardware key codes to xterm / VT100-family escape sequences.
 *
 * Sequences emitted:
 *
 *   Backspace        → 0x7F
 *   Forward-delete   → ESC [ 3 ~
 *   Home             → ESC [ 1 ~
 *   End              → ESC [ 4 ~
 *   PageUp           → ESC [ 5 ~
 *   PageDown         → ESC [ 6 ~
 *   Arrow up/down/
 *    left/right      → ESC [ A / B / D / C  (ESC O A / B / D / C in application cursor key mode)
 *   F1..F12          → ESC O P / Q / R / S (F1-4), ESC [ 15~ .. ESC [ 24~ (F5-12)
 *   Insert           → ESC [ 2 ~
 */
object KeyEncoder {

    /**
     * These literals must equal the android.view.KeyEvent key code values, because encode()
     * matches incoming codes against them.
     */
    private const val KEYCODE_DEL            = 67  // android.view.KeyEvent.KEYCODE_DEL
    private const val KEYCODE_FORWARD_DEL    = 112
    private const val KEYCODE_MOVE_HOME      = 122
    private const val KEYCODE_MOVE_END       = 123
    private const val KEYCODE_INSERT         = 124
    private const val KEYCODE_PAGE_UP        = 92
    private const val KEYCODE_PAGE_DOWN      = 93
    private const val KEYCODE_DPAD_UP        = 19
    private const val KEYCODE_DPAD_DOWN      = 20
    private const val KEYCODE_DPAD_LEFT      = 21
    private const val KEYCODE_DPAD_RIGHT     = 22
    private const val KEYCODE_F1             = 131
    private const val KEYCODE_F2             = 132
    private const val KEYCODE_F3             = 133
    private const val KEYCODE_F4             = 134
    private const val KEYCODE_F5             = 135
    private const val KEYCODE_F6             = 136
    private const val KEYCODE_F7             = 137
    private const val KEYCODE_F8             = 138
    private const val KEYCODE_F9             = 139
    private const val KEYCODE_F10            = 140
    private const val KEYCODE_F11            = 141
    private const val KEYCODE_F12            = 142

    /**
     * xterm application cursor key mode variants (ESC O D / ESC O A) are
     * emitted for the arrow keys when `applicationCursorKeys` is true.
     * Backspace is always 0x7F.
     *
     * Returns null for keys we don't know how to encode.
     */
    fun encode(keyCode: Int, applicationCursorKeys: Boolean): ByteArray? = when (keyCode) {
        // Backspace sends DEL (0x7F), not BS (0x08), in both cursor modes.
        KEYCODE_DEL            -> byteArrayOf(0x7F)
        KEYCODE_FORWARD_DEL    -> esc("[3~")
        // These use the VT220-style numeric codes: Home 1, Insert 2, Delete 3, End 4, PageUp 5,
        // PageDown 6.
        KEYCODE_INSERT         -> esc("[2~")
        KEYCODE_MOVE_HOME      -> esc("[1~")
        KEYCODE_MOVE_END       -> esc("[4~")
        KEYCODE_PAGE_UP        -> esc("[5~")
        KEYCODE_PAGE_DOWN      -> esc("[6~")

        // Application cursor mode swaps the CSI prefix "ESC [" for the SS3 prefix "ESC O". All
        // other keys ignore the mode.
        KEYCODE_DPAD_UP        -> if (applicationCursorKeys) esc("OA") else esc("[A")
        KEYCODE_DPAD_DOWN      -> if (applicationCursorKeys) esc("OB") else esc("[B")
        KEYCODE_DPAD_RIGHT     -> if (applicationCursorKeys) esc("OC") else esc("[C")
        KEYCODE_DPAD_LEFT      -> if (applicationCursorKeys) esc("OD") else esc("[D")

        // F1 to F4 always use SS3 sequences, whatever the cursor mode.
        KEYCODE_F1             -> esc("OP")
        KEYCODE_F2             -> esc("OQ")
        KEYCODE_F3             -> esc("OR")
        KEYCODE_F4             -> esc("OS")
        KEYCODE_F5             -> esc("[15~")
        // The numbering skips 16, so F5 is 15 but F6 is 17.
        KEYCODE_F6             -> esc("[17~")
        KEYCODE_F7             -> esc("[18~")
        KEYCODE_F8             -> esc("[19~")
        KEYCODE_F9             -> esc("[20~")
        KEYCODE_F10            -> esc("[21~")
        // The numbering skips 22, so F10 is 21 but F11 is 23.
        KEYCODE_F11            -> esc("[23~")
        KEYCODE_F12            -> esc("[24~")

        else -> null
    }

    /**
     * This prefixes ESC (0x1B), e.g. "[A" becomes bytes 1B 5B 41. Every suffix is ASCII, so
     * US_ASCII encodes each char as one byte.
     */
    private fun esc(suffix: String): ByteArray {
        val full = "\u001B" + suffix
        return full.toByteArray(Charsets.US_ASCII)
    }
}
