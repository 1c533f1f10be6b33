package com.bravitix.client

import java.util.UUID

/** A named script variable; id defaults to a fresh random UUID. */
data class Variable(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val value: String
)
