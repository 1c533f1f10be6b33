package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

object ChannelPrefs {

    val DEFAULT_VISIBLE: Set<String> = setOf("OOC", "Group", "Say", "Tell", "Auction")

    private fun key(charName: String, suffix: String): String =
        "channel_prefs_${charName}_$suffix"

    data class Snapshot(
        val order: List<String>,
        val visible: Set<String>,
        val tracked: Set<String>,
        val commandPrefixes: Map<String, String> = emptyMap(),
        val incomingPatterns: Map<String, String> = emptyMap()
    )

    /**
     * Used when nothing is saved or the JSON fails to parse. visible and tracked fall back to
     * DEFAULT_VISIBLE only then; a saved object without those keys gives empty sets.
     */
    fun load(charName: String, suffix: String, customChannels: List<String> = emptyList()): Snapshot {
        val allChannelNames = ChannelDetector.DEFAULT_CHANNEL_NAMES + customChannels

        val raw = Prefs.get().getString(key(charName, suffix), null)
        if (raw.isNullOrEmpty()) {
            return Snapshot(order = allChannelNames, visible = DEFAULT_VISIBLE, tracked = DEFAULT_VISIBLE)
        }
        return try {
            val obj = JSONObject(raw)
            // Mutable so channels missing from the saved order can be appended.
            val order = obj.optJSONArray("order").toList().toMutableList()
            val visible = obj.optJSONArray("visible").toList().toSet()
            val tracked = obj.optJSONArray("tracked").toList().toSet()
            val cmdPrefixes = obj.optJSONObject("commandPrefixes").toMap()
            val patterns = obj.optJSONObject("incomingPatterns").toMap()

            // Channels added since the last save go to the end in default order. Saved names no
            // longer known are kept.
            allChannelNames.forEach { name ->
                if (!order.contains(name)) {
                    order.add(name)
                }
            }

            Snapshot(order = order, visible = visible, tracked = tracked,
                commandPrefixes = cmdPrefixes, incomingPatterns = patterns)
        } catch (_: Exception) {
            Snapshot(order = allChannelNames, visible = DEFAULT_VISIBLE, tracked = DEFAULT_VISIBLE)
        }
    }

    fun save(charName: String, suffix: String, snap: Snapshot) {
        val cmdObj = JSONObject().apply { snap.commandPrefixes.forEach { (k, v) -> put(k, v) } }
        val patObj = JSONObject().apply { snap.incomingPatterns.forEach { (k, v) -> put(k, v) } }
        val obj = JSONObject().apply {
            put("order", JSONArray(snap.order))
            put("visible", JSONArray(snap.visible.toList()))
            put("tracked", JSONArray(snap.tracked.toList()))
            put("commandPrefixes", cmdObj)
            put("incomingPatterns", patObj)
        }
        Prefs.get().putString(key(charName, suffix), obj.toString())
    }

    private fun JSONArray?.toList(): List<String> {
        if (this == null) return emptyList()
        // Any exception here reaches the catch in load and the defaults are returned.
        return (0 until length()).map { getString(it) }
    }

    private fun JSONObject?.toMap(): Map<String, String> {
        if (this == null) return emptyMap()
        return buildMap {
            val it = keys()
            while (it.hasNext()) {
                val k = it.next()
                // Values that are not strings are stored as their string form.
                put(k, optString(k, ""))
            }
        }
    }
}
