package com.bravitix.client

/**
 * Each side gets its own default config, so both start disabled.
 */
data class JoystickPair(
    val left: JoystickConfig = JoystickConfig(),
    val right: JoystickConfig = JoystickConfig()
)
