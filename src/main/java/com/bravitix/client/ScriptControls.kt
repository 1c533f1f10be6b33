/*
 * Reads a session's aliases, triggers and timers from engine.data into one JSON list, and turns
 * their enabled flags on or off in bulk. set checks every target in a first pass and changes flags
 * only in a second pass.
 */
package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * The enable switches of a session's aliases, triggers and timers, as the visual page lists and
 * sets them. A target is `{"kind": "alias"|"trigger"|"timer", "id": ...}`.
 */
object ScriptControls {
    fun snapshot(engine: ScriptEngine, profile: String): JSONObject {
        val d = engine.data
        val scripts = JSONArray()
        fun add(kind: String, id: String, name: String, enabled: Boolean) {
            scripts.put(JSONObject().put("kind", kind).put("id", id).put("name", name).put("enabled", enabled))
        }
        // Blank names fall back to the alias text or the trigger pattern; timers have no fallback,
        // so a blank timer name stays blank.
        d.aliases.forEach { add("alias", it.id, it.name.ifBlank { it.alias }, it.enabled) }
        d.triggers.forEach { add("trigger", it.id, it.name.ifBlank { it.pattern }, it.enabled) }
        d.timers.forEach { add("timer", it.id, it.name, it.enabled) }
        return JSONObject().put("profile", profile).put("scripts", scripts)
    }

    /** Every target must exist, or nothing changes and this throws. */
    fun set(engine: ScriptEngine, targets: JSONArray, on: Boolean) {
        val d = engine.data
        val picks = (0 until targets.length()).map { targets.getJSONObject(it).let { t -> t.getString("kind") to t.getString("id") } }
        for ((kind, id) in picks) {
            val found = when (kind) {
                "alias" -> d.aliases.any { it.id == id }
                "trigger" -> d.triggers.any { it.id == id }
                "timer" -> d.timers.any { it.id == id }
                else -> false
            }
            // An unknown kind also fails here, since found is false for it.
            require(found) { "No $kind $id" }
        }
        // Aliases and triggers are swapped for copies carrying the new flag, while timers are
        // changed in place; every entry that shares the id is updated.
        for ((kind, id) in picks) when (kind) {
            "alias" -> d.aliases.replaceAll { if (it.id == id) it.copy(enabled = on) else it }
            "trigger" -> d.triggers.replaceAll { if (it.id == id) it.copy(enabled = on) else it }
            else -> d.timers.filter { it.id == id }.forEach { it.enabled = on }
        }
    }
}
