package com.bravitix.client

/** One of a joystick wheel's eight points: its position (1-8), label and command. */
data class JoystickPoint(
    val position: Int,
    val name: String = "",
    val command: String = ""
)
