package com.bravitix.client

import android.content.Context

/**
 * Persists a character's travel favorites as an ordered list of scriptId strings,
 * stored per character name and context suffix.
 */
object TravelAliasStore {

    /**
     * Both load and save enforce this cap, so any longer stored list is cut to its first six
     * entries.
     */
    const val MAX_SLOTS = 6

    private const val PREFS = "ck_prefs"
    private fun key(charName: String, suffix: String) = "travel_aliases_${charName}_$suffix"

    /** Returns up to [MAX_SLOTS] scriptIds for [charName]+[suffix], in saved order. */
    fun load(ctx: Context, charName: String, suffix: String): List<String> {
        val json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(charName, suffix), null) ?: return emptyList()
        // Stored JSON that is malformed or not an array reads as an empty list instead of
        // throwing.
        return try {
            val arr = org.json.JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }.take(MAX_SLOTS)
        } catch (_: Exception) { emptyList() }
    }

    /** Saves [ids] (truncated to [MAX_SLOTS]) for [charName]+[suffix]. */
    fun save(ctx: Context, charName: String, suffix: String, ids: List<String>) {
        val arr = org.json.JSONArray()
        ids.take(MAX_SLOTS).forEach { arr.put(it) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key(charName, suffix), arr.toString()).apply()
    }

    /**
     * Adds [id] to the favorites list if not already present and there's room.
     * Returns true if the item was added (or was already present), false if the
     * list is full.
     */
    fun add(ctx: Context, charName: String, suffix: String, id: String): Boolean {
        val current = load(ctx, charName, suffix).toMutableList()
        // Checked before the size limit, so re-adding an existing id returns true even when the
        // list is full.
        if (id in current) return true
        if (current.size >= MAX_SLOTS) return false
        current.add(id)
        save(ctx, charName, suffix, current)
        return true
    }

    /** Removes [id] from the favorites list, if present. */
    fun remove(ctx: Context, charName: String, suffix: String, id: String) {
        val current = load(ctx, charName, suffix).toMutableList()
        // Nothing is written when the id was absent.
        if (current.remove(id)) save(ctx, charName, suffix, current)
    }

    /** Returns true if [id] is currently in the favorites list. */
    fun contains(ctx: Context, charName: String, suffix: String, id: String): Boolean =
        load(ctx, charName, suffix).contains(id)
}
