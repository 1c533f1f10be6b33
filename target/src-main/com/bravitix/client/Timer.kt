package com.bravitix.client

import java.util.UUID

/**
 * The default gives every timer a random id, which the adapter uses to match rows.
 */
data class Timer(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val intervalSec: Int,
    val type: String,       // "repeat" repeats; anything else fires once
    val commands: String,
    var enabled: Boolean = true,
    var folder: String = ""
)
