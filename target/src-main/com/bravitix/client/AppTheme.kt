package com.bravitix.client

/**
 * All colours are packed ARGB Ints. Built-in themes get them from AppThemes.mk, which converts
 * Long hex literals.
 */
data class AppTheme(
    val id: String,
    val displayName: String,
    val bgDeep: Int,
    val bgChrome: Int,
    val bgRaised: Int,
    val accent: Int,
    val accentDim: Int,
    val secondary: Int,
    val good: Int,
    val danger: Int,
    val warning: Int,
    val textBright: Int,
    val textDim: Int,
    val textMuted: Int,
    val border: Int,
    val terminalFg: Int,
    val terminalBg: Int
)
