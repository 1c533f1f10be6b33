package com.bravitix.client

/**
 * Every list defaults to empty, so a plugin can be built from just a name.
 */
data class TinTinPlugin(
    val name: String,
    val aliases: List<Alias> = emptyList(),
    val triggers: List<Trigger> = emptyList(),
    val timers: List<Timer> = emptyList(),
    val variables: List<Variable> = emptyList(),
    val errors: List<String> = emptyList()
)
