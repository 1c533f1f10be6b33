package com.bravitix.client

import android.content.Context

import org.json.JSONArray

object QuickChannelsStore {
    private const val PREFS = "ck_prefs"
    val DEFAULTS = listOf("OOC", "Group", "Say", "Tell", "Auction")

    /**
     * Each character name and suffix pair gets its own stored list.
     */
    private fun key(charName: String, suffix: String) = "quick_channels_${charName}_$suffix"

    fun load(ctx: Context, charName: String, suffix: String): List<String> {
        // A missing key, an empty string, or unparsable JSON all fall back to DEFAULTS.
        val raw = ctx.getSharedPreferences(PREFS, 0).getString(key(charName, suffix), null) ?: return DEFAULTS
        if (raw.isEmpty()) return DEFAULTS
        return try {
            // Backfill any DEFAULTS channel not already present, in order, up to SIZE slots.
            val saved = JSONArray(raw).let { arr -> (0 until arr.length()).map { arr.getString(it) } }.toMutableList()
            // For example, saved ["Say","Chat"] becomes ["Say","Chat","OOC","Group","Tell"].
            for (d in DEFAULTS) {
                if (saved.size >= SIZE) break
                if (d !in saved) saved.add(d)
            }
            // This also trims saved lists that are longer than SIZE.
            saved.take(SIZE)
        } catch (_: Exception) { DEFAULTS }
    }

    fun save(ctx: Context, charName: String, suffix: String, channels: List<String>) {
        val arr = JSONArray()
        channels.take(SIZE).forEach { arr.put(it) }
        ctx.getSharedPreferences(PREFS, 0).edit().putString(key(charName, suffix), arr.toString()).apply()
    }

    fun replaceSlot(ctx: Context, charName: String, suffix: String, slotIndex: Int, newChannel: String): List<String> {
        val current = load(ctx, charName, suffix).toMutableList()
        // An out-of-range index returns the current list without saving.
        if (slotIndex < 0 || slotIndex >= current.size) return current
        // Swap: if newChannel is already in another slot, move the OLD channel there
        // instead, so no two buttons ever press the same channel.
        val existingIdx = current.indexOf(newChannel)
        if (existingIdx >= 0 && existingIdx != slotIndex) {
            // For example, ["OOC","Say",…] with replaceSlot(0, "Say") gives ["Say","OOC",…].
            current[existingIdx] = current[slotIndex]
        }
        current[slotIndex] = newChannel
        save(ctx, charName, suffix, current)
        return current
    }

    private const val SIZE = 5
}
