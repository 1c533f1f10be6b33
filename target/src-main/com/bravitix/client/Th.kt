package com.bravitix.client

/**
 * Global theme holder. The color getters below always read from the
 * currently set theme.
 */
object Th {
    /**
     * Volatile so a theme set on one thread is seen by the next getter call on any other thread.
     */
    @Volatile
    var theme: AppTheme = AppThemes.CLASSIC_GOLD
        /**
         * Only code in this module can switch the theme.
         */
        internal set

    // ── Backgrounds ──
    val bgDeep: Int get() = theme.bgDeep
    val bgChrome: Int get() = theme.bgChrome
    val bgRaised: Int get() = theme.bgRaised

    // ── Accents ──
    val accent: Int get() = theme.accent
    val accentDim: Int get() = theme.accentDim
    val secondary: Int get() = theme.secondary

    // ── Semantic ──
    val good: Int get() = theme.good
    val danger: Int get() = theme.danger
    val warning: Int get() = theme.warning

    // ── Text ──
    val textBright: Int get() = theme.textBright
    val textDim: Int get() = theme.textDim
    val textMuted: Int get() = theme.textMuted

    // ── Structure ──
    val border: Int get() = theme.border

    // ── Terminal ──
    val terminalFg: Int get() = theme.terminalFg
    val terminalBg: Int get() = theme.terminalBg
}
