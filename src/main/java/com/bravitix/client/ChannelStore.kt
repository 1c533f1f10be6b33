/*
 * Reads and writes a character's custom channel list as one JSON array string in Prefs: save
 * serializes every channel, and load parses the stored array back.
 */
package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** A character's custom channels, stored as JSON under `custom_channels_<charName>[_<suffix>]`. */
object ChannelStore {
    /**
     * Character "Hero" with suffix "2" uses custom_channels_Hero_2; an empty suffix gives
     * custom_channels_Hero.
     */
    private fun key(charName: String, keySuffix: String): String =
        if (keySuffix.isNotEmpty()) "custom_channels_${charName}_$keySuffix" else "custom_channels_$charName"

    fun load(charName: String, keySuffix: String = ""): List<CustomChannel> {
        // Nothing stored yet gives an empty list.
        val raw = Prefs.get().getString(key(charName, keySuffix), null) ?: return emptyList()
        // Any parse error, even one bad entry, is logged and the whole list comes back empty.
        return try {
            jsonArrayToChannels(JSONArray(raw))
        } catch (e: Exception) {
            Log.get().logException("ChannelStore", "load failed for $charName/$keySuffix", e)
            emptyList()
        }
    }

    fun save(charName: String, channels: List<CustomChannel>, keySuffix: String = "") {
        Prefs.get().putString(key(charName, keySuffix), channelsToJsonArray(channels).toString())
    }

    internal fun channelsToJsonArray(list: List<CustomChannel>): JSONArray {
        val arr = JSONArray()
        list.forEach { c ->
            arr.put(JSONObject().apply {
                put("id", c.id); put("name", c.name); put("patternString", c.patternString)
                put("createdAt", c.createdAt); put("enabled", c.enabled)
            })
        }
        return arr
    }

    internal fun jsonArrayToChannels(arr: JSONArray): List<CustomChannel> {
        val out = mutableListOf<CustomChannel>()
        for (i in 0 until arr.length()) {
            // getJSONObject and getString throw when a row or its name or pattern is missing,
            // which sends load to its catch.
            val o = arr.getJSONObject(i)
            // Missing optional fields get defaults: a new random id on each load, the current
            // time, and enabled set to true.
            out.add(CustomChannel(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.getString("name"),
                patternString = o.getString("patternString"),
                createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                enabled = o.optBoolean("enabled", true),
            ))
        }
        return out
    }
}
