package com.bravitix.client

import java.util.concurrent.CopyOnWriteArrayList

/** One character's script bundle: aliases, triggers, timers, variables, and per-kind folder registries. */
data class ScriptData(
    val aliases: MutableList<Alias> = CopyOnWriteArrayList(),
    val triggers: MutableList<Trigger> = CopyOnWriteArrayList(),
    val timers: MutableList<Timer> = CopyOnWriteArrayList(),
    val variables: MutableList<Variable> = CopyOnWriteArrayList(),
    val folders: MutableMap<String, MutableList<String>> = mutableMapOf()
)
