package com.bravitix.client

/**
 * Result of one process() call.
 */
data class TelnetResult(
    val text: String,
    val msdp: Map<String, String>,         // flat string values
    val responses: List<ByteArray>,         // bytes to send back
    val gmcp: List<Pair<String, String>> = emptyList(),  // (package, json-payload)
)
