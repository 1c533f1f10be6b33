package com.bravitix.client

/** A stored character profile: login name, password and the game's address. */
data class Character(
    val name: String,
    val password: String,
    val host: String,
    val port: Int,
    val mudName: String = ""
)
