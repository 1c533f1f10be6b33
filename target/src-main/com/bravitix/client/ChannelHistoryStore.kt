package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

object ChannelHistoryStore {
    /**
     * Per-channel cap, applied both when saving and when loading.
     */
    const val MAX_MESSAGES = 250

    private fun key(name: String, suffix: String): String = "channel_history_${name}_$suffix"

    fun load(name: String, suffix: String): Map<String, List<String>> {
        return try {
            // A missing entry parses as "{}", giving an empty map. Malformed JSON also yields an
            // empty map.
            val raw = Prefs.get().getString(key(name, suffix), null) ?: "{}"
            val json = JSONObject(raw)
            buildMap {
                json.keys().asSequence().forEach { channel ->
                    val arr = json.optJSONArray(channel) ?: JSONArray()
                    val values = mutableListOf<String>()
                    // Keeps only the newest entries: 300 stored gives start 50, so entries 50 to
                    // 299 are kept. Non-string entries are skipped.
                    val start = max(0, arr.length() - MAX_MESSAGES)
                    for (i in start until arr.length()) {
                        (arr.opt(i) as? String)?.let { values.add(it) }
                    }
                    put(channel, values)
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Only save is synchronized; load is not.
     */
    @Synchronized
    fun save(name: String, suffix: String, logs: Map<String, List<String>>) {
        val json = JSONObject()
        logs.forEach { (channel, messages) ->
            val arr = JSONArray(messages.takeLast(MAX_MESSAGES))
            json.put(channel, arr)
        }
        Prefs.get().putString(key(name, suffix), json.toString())
    }
}
