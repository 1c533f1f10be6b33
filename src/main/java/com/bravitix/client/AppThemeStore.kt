package com.bravitix.client

object AppThemeStore {

    private const val PREF_KEY = "android_theme_id"
    /**
     * Per-character key. When it holds nothing, loadFor reads the global PREF_KEY instead.
     */
    private fun profileKey(s: GameSession) = "android_theme_id_${s.charName}_${s.persistenceKeySuffix()}"

    fun load() {
        val id = Prefs.get().getString(PREF_KEY, null)
        Th.theme = AppThemes.byId(id)
        applyTerminalColors()
    }

    // Load theme for a specific session — loads its saved theme if one exists,
    // otherwise falls back to the current global theme.
    fun loadFor(session: GameSession?) {
        val id = session?.let { Prefs.get().getString(profileKey(it), null) }
                 ?: Prefs.get().getString(PREF_KEY, null)
        Th.theme = AppThemes.byId(id)
        applyTerminalColors()
    }

    // Save theme for this character and set as the global fallback.
    fun setTheme(t: AppTheme, session: GameSession? = null) {
        Th.theme = t
        session?.let { Prefs.get().putString(profileKey(it), t.id) }
        // Written even when a session is given, so a character without its own choice inherits the
        // latest pick.
        Prefs.get().putString(PREF_KEY, t.id)
        applyTerminalColors()
    }

    // Apply theme for preview only — does NOT save to Prefs.
    fun preview(t: AppTheme) {
        Th.theme = t
        applyTerminalColors()
    }

    /**
     * Reads from Th, so callers must set Th first or the terminal keeps the previous theme's
     * colours.
     */
    private fun applyTerminalColors() {
        TerminalView.DEFAULT_BG = Th.terminalBg
        TerminalView.DEFAULT_FG = Th.terminalFg
    }
}
