package com.bravitix.client

/**
 * Defaults to disabled with eight points built from 1 through 8.
 */
data class JoystickConfig(
    val enabled: Boolean = false,
    val points: List<JoystickPoint> = (1..8).map { JoystickPoint(it) }
)
