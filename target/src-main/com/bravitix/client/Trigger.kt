package com.bravitix.client

import java.util.UUID

/**
 * Each trigger gets a random UUID id by default; copy() keeps it.
 */
data class Trigger(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val pattern: String,
    val commands: String,
    val enabled: Boolean,
    val caseSensitive: Boolean,
    val isRegex: Boolean = false,
    var folder: String = ""
)
