package com.bravitix.client

/** One parsed channel line: who said what, on which channel. */
data class ChatMessage(
    val timestamp: String,
    val speaker: String,
    val body: String,
    val channel: String,
    val isSelf: Boolean,
    val isInformational: Boolean
)
