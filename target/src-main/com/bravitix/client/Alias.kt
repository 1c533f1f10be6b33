package com.bravitix.client

import java.util.UUID

/**
 * id defaults to a fresh random UUID, so each new Alias gets a distinct identity.
 */
data class Alias(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val alias: String,
    val commands: String,
    val enabled: Boolean,
    var folder: String = ""
)
