package com.bravitix.client

import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VisualChatHistory(
    saved: String?,
    private val persist: (String) -> Unit,
    legacy: Map<String, List<String>> = emptyMap(),
    now: Long = System.currentTimeMillis()
) {
    private val entries = mutableListOf<JSONObject>()
    private val channels = ChannelDetector.DEFAULT_CHANNEL_NAMES.toSet()

    init {
        // On malformed JSON, entries accepted before the failure are kept and the rest are
        // skipped.
        runCatching {
            val arr = JSONArray(saved ?: "[]")
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val channel = item.optString("channel")
                // Saved entries are dropped when the channel is unknown, id or raw is blank, or at
                // is not positive.
                if (channel !in channels || item.optString("id").isBlank() ||
                    item.optString("raw").isBlank() || item.optLong("at") <= 0) continue
                retain(JSONObject().put("id", item.getString("id")).put("channel", channel)
                    .put("raw", item.getString("raw").take(16 * 1024))
                    .put("at", item.getLong("at")))
            }
        }
        // Migration runs only when nothing was saved; a saved "[]" skips it.
        if (saved == null) {
            // Migrate legacy "HH:mm text" lines, dating them to the most recent matching time not after now.
            val migrated = mutableListOf<JSONObject>()
            legacy.forEach { (channel, lines) ->
                if (channel !in channels) return@forEach
                // Only the last 250 lines per channel are migrated, matching the retain cap.
                lines.takeLast(250).forEach { line ->
                    val match = Regex("^(\\d{2}):(\\d{2}) (.+)$").matchEntire(line) ?: return@forEach
                    val hour = match.groupValues[1].toInt()
                    val minute = match.groupValues[2].toInt()
                    if (hour > 23 || minute > 59) return@forEach
                    val date = Calendar.getInstance().apply {
                        timeInMillis = now
                        set(Calendar.HOUR_OF_DAY, hour)
                        set(Calendar.MINUTE, minute)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                        // A time later than now is moved to the previous day: at 10:00, a "23:30"
                        // line dates to 23:30 yesterday.
                        if (timeInMillis > now) add(Calendar.DAY_OF_MONTH, -1)
                    }.timeInMillis
                    migrated += JSONObject().put("id", UUID.randomUUID().toString())
                        .put("channel", channel).put("raw", match.groupValues[3].take(16 * 1024))
                        .put("at", date)
                }
            }
            // Sorted oldest first so retain's trimming drops the oldest lines of each channel.
            migrated.sortedBy { it.getLong("at") }.forEach { retain(it) }
        }
    }

    private fun retain(item: JSONObject) {
        entries += item
        val channel = item.getString("channel")
        // Each channel keeps at most 250 entries; the earliest inserted for that channel goes
        // first.
        while (entries.count { it.getString("channel") == channel } > 250) {
            entries.removeAt(entries.indexOfFirst { it.getString("channel") == channel })
        }
    }

    @Synchronized
    fun record(channel: String, raw: String, at: Long = System.currentTimeMillis()) {
        if (channel !in channels || raw.isBlank()) return
        retain(JSONObject().put("id", UUID.randomUUID().toString()).put("channel", channel)
            .put("raw", raw.take(16 * 1024)).put("at", at))
        // A save failure is logged only; the entry stays in memory.
        runCatching { persist(JSONArray(entries).toString()) }.onFailure {
            Log.get().logException("VisualChatHistory", "Could not save chat history", it)
        }
    }

    @Synchronized
    fun snapshot(): JSONArray = JSONArray(JSONArray(entries).toString())
}
