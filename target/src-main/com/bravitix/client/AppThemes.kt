package com.bravitix.client

/**
 * Built-in themes. Only CLASSIC_GOLD gives its own terminalBg (pure black instead of bgDeep).
 * Every other theme draws the terminal with textBright on bgDeep.
 */
object AppThemes {

    // Default theme
    val CLASSIC_GOLD = mk("classic_gold", "Classic Gold",
        bgDeep       = 0xFF121212,
        bgChrome     = 0xFF1E1E1E,
        bgRaised     = 0xFF2B2B2B,
        accent       = 0xFFFFCC00,
        accentDim    = 0xFFC4A000,
        secondary    = 0xFFFF8800,
        good         = 0xFF44FF44,
        danger       = 0xFFFF4444,
        warning      = 0xFFFF8800,
        textBright   = 0xFFF1F1F1,
        textDim      = 0xFFAAAAAA,
        textMuted    = 0xFF555555,
        terminalFg   = 0xFFF1F1F1,
        terminalBg   = 0xFF000000,
    )

    // Cyberpunk — Neon, Neuromancer-style
    val CYBERPUNK = mk("cyberpunk", "Cyberpunk",
        bgDeep       = 0xFF06070C,
        bgChrome     = 0xFF0E0F18,
        bgRaised     = 0xFF161827,
        accent       = 0xFF00E5FF,
        accentDim    = 0xFF1C5C66,
        secondary    = 0xFFFF1E8E,
        good         = 0xFF00FF9C,
        danger       = 0xFFFF3860,
        warning      = 0xFFFFC857,
        textBright   = 0xFFE9F6FF,
        textDim      = 0xFF7E89A6,
        textMuted    = 0xFF4A5168,
    )

    // Green on Black VT100 terminal
    val GREEN_VT100 = mk("green_vt100", "Green VT100",
        bgDeep       = 0xFF000000,
        bgChrome     = 0xFF050C05,
        bgRaised     = 0xFF0A1A0A,
        accent       = 0xFF33FF66,
        accentDim    = 0xFF1C5C2D,
        secondary    = 0xFFA8FF8A,
        good         = 0xFF66FF66,
        danger       = 0xFFFF5050,
        warning      = 0xFFFFFF66,
        textBright   = 0xFFC8FFC8,
        textDim      = 0xFF6FAA6F,
        textMuted    = 0xFF3F663F,
    )

    // Amber on Black VT100 terminal
    val AMBER_VT100 = mk("amber_vt100", "Amber VT100",
        bgDeep       = 0xFF000000,
        bgChrome     = 0xFF0E0805,
        bgRaised     = 0xFF1F1209,
        accent       = 0xFFFFB000,
        accentDim    = 0xFF66461F,
        secondary    = 0xFFFFD27A,
        good         = 0xFFFFC857,
        danger       = 0xFFFF6A4A,
        warning      = 0xFFFFE066,
        textBright   = 0xFFFFD9A0,
        textDim      = 0xFFAA8A4D,
        textMuted    = 0xFF665236,
    )

    // Midnight Blue
    val MIDNIGHT_BLUE = mk("midnight_blue", "Midnight Blue",
        bgDeep       = 0xFF050814,
        bgChrome     = 0xFF0B1224,
        bgRaised     = 0xFF131F3D,
        accent       = 0xFFB084FF,
        accentDim    = 0xFF4A3578,
        secondary    = 0xFF6BB4FF,
        good         = 0xFF66E29A,
        danger       = 0xFFFF5C7C,
        warning      = 0xFFFFD27A,
        textBright   = 0xFFE5EEFF,
        textDim      = 0xFF7E96BC,
        textMuted    = 0xFF4A5879,
    )

    // Synthwave '84 — hot pink + electric cyan
    val SYNTHWAVE = mk("synthwave", "Synthwave '84",
        bgDeep       = 0xFF060E24,
        bgChrome     = 0xFF2A0844,
        bgRaised     = 0xFF3B0F5E,
        accent       = 0xFF01CDFE,
        accentDim    = 0xFF0E5C73,
        secondary    = 0xFFFF71CE,
        good         = 0xFFB967FF,
        danger       = 0xFFFF6B6B,
        warning      = 0xFFFFE066,
        textBright   = 0xFFFFE5F8,
        textDim      = 0xFFBF80B0,
        textMuted    = 0xFF7A5B6E,
    )

    // Matrix — all green
    val MATRIX = mk("matrix", "Matrix Rain",
        bgDeep       = 0xFF000000,
        bgChrome     = 0xFF010E01,
        bgRaised     = 0xFF021F02,
        accent       = 0xFF00FF41,
        accentDim    = 0xFF005C18,
        secondary    = 0xFF88FF88,
        good         = 0xFF66FF66,
        danger       = 0xFFFF3030,
        warning      = 0xFFFFAA00,
        textBright   = 0xFF00FF41,
        textDim      = 0xFF44AA44,
        textMuted    = 0xFF205520,
    )

    // Solarized Dark
    val SOLARIZED_DARK = mk("solarized_dark", "Solarized Dark",
        bgDeep       = 0xFF002B36,
        bgChrome     = 0xFF073642,
        bgRaised     = 0xFF0E4A5A,
        accent       = 0xFF268BD2,
        accentDim    = 0xFF1A4F73,
        secondary    = 0xFFCB4B16,
        good         = 0xFF859900,
        danger       = 0xFFDC322F,
        warning      = 0xFFB58900,
        textBright   = 0xFFFDF6E3,
        textDim      = 0xFF93A1A1,
        textMuted    = 0xFF586E75,
    )

    // Dragon Ball — orange + sky blue
    val DRAGONBALL = mk("dragonball", "Dragon Ball",
        bgDeep       = 0xFF0A0A2A,
        bgChrome     = 0xFF111143,
        bgRaised     = 0xFF1A1A55,
        accent       = 0xFFFF8C00,
        accentDim    = 0xFF7A4500,
        secondary    = 0xFF00B4FF,
        good         = 0xFF00FF7F,
        danger       = 0xFFFF1744,
        warning      = 0xFFFFD600,
        textBright   = 0xFFFFEEDD,
        textDim      = 0xFFAA9988,
        textMuted    = 0xFF665544,
    )

    /**
     * byId searches this list with firstOrNull, so ids must stay unique. A theme missing here
     * cannot be resolved from a saved id and loads as CLASSIC_GOLD.
     */
    val ALL: List<AppTheme> = listOf(
        CLASSIC_GOLD, CYBERPUNK, GREEN_VT100, AMBER_VT100,
        MIDNIGHT_BLUE, SYNTHWAVE, MATRIX, SOLARIZED_DARK,
        DRAGONBALL,
    )

    /**
     * Parameters are Long because literals such as 0xFF121212 exceed Int.MAX_VALUE and are typed
     * Long in Kotlin. toInt keeps the low 32 bits, giving a negative Int with the same ARGB bits.
     * The border colour is derived rather than passed: it keeps accentDim's RGB and forces alpha
     * to 0x66, about 40% opacity. For example, CLASSIC_GOLD's 0xFFC4A000 gives a border of
     * 0x66C4A000. Terminal colours default to textBright and bgDeep when omitted.
     */
    private fun mk(
        id: String,
        name: String,
        bgDeep: Long,
        bgChrome: Long,
        bgRaised: Long,
        accent: Long,
        accentDim: Long,
        secondary: Long,
        good: Long,
        danger: Long,
        warning: Long,
        textBright: Long,
        textDim: Long,
        textMuted: Long,
        terminalFg: Long = textBright,
        terminalBg: Long = bgDeep,
    ) = AppTheme(
        id        = id,
        displayName = name,
        bgDeep    = bgDeep.toInt(),
        bgChrome  = bgChrome.toInt(),
        bgRaised  = bgRaised.toInt(),
        accent    = accent.toInt(),
        accentDim = accentDim.toInt(),
        secondary = secondary.toInt(),
        good      = good.toInt(),
        danger    = danger.toInt(),
        warning   = warning.toInt(),
        textBright = textBright.toInt(),
        textDim   = textDim.toInt(),
        textMuted = textMuted.toInt(),
        border    = ((accentDim and 0x00FFFFFF) or 0x66000000).toInt(),
        terminalFg = terminalFg.toInt(),
        terminalBg = terminalBg.toInt(),
    )

    // Build a theme from a user-defined custom spec, using the palette derived from it.
    fun fromSpec(spec: CustomThemeStore.Spec): AppTheme {
        // Custom themes take every colour, including border, from the derived palette, so the
        // border rule in mk does not apply to them.
        val p = CustomThemeStore.derive(spec)
        return AppTheme(
            id          = spec.id,
            displayName = spec.name,
            bgDeep      = p.bgDeep,
            bgChrome    = p.bgChrome,
            bgRaised    = p.bgRaised,
            accent      = p.accent,
            accentDim   = p.accentDim,
            secondary   = p.secondary,
            good        = p.good,
            danger      = p.danger,
            warning     = p.warning,
            textBright  = p.textBright,
            textDim     = p.textDim,
            textMuted   = p.textMuted,
            border      = p.border,
            terminalBg  = p.terminalBg,
            terminalFg  = p.terminalFg,
        )
    }

    // Resolve a theme by id, supporting both built-ins and custom specs ("custom:<id>").
    // Unknown ids fall back to CLASSIC_GOLD.
    fun byId(id: String?): AppTheme {
        // If the spec for a custom id is no longer found, execution falls through. No built-in id
        // starts with "custom:", so that id ends at CLASSIC_GOLD.
        if (id != null && id.startsWith("custom:")) {
            CustomThemeStore.find(id.removePrefix("custom:"))?.let { return fromSpec(it) }
        }
        // A null or unmatched id yields CLASSIC_GOLD, so load and loadFor always have a theme to
        // pass to Th.
        return ALL.firstOrNull { it.id == id } ?: CLASSIC_GOLD
    }
}
