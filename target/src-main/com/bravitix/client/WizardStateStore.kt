package com.bravitix.client

import android.content.Context
import org.json.JSONObject

/**
 * Persists wizard trigger state in SharedPreferences, keyed by character name
 * and triggerId.
 */
object WizardStateStore {

    private const val PREFS = "ck_prefs"

    /**
     * Example: key("X", "alt") gives "wizard_triggers_X_alt", and an empty suffix gives
     * "wizard_triggers_X". Each character and suffix pair holds one JSON blob.
     */
    private fun key(charName: String, keySuffix: String = ""): String {
        val base = "wizard_triggers_${charName}"
        return if (keySuffix.isNotEmpty()) "${base}_$keySuffix" else base
    }

    /**
     * Load all saved wizard states for [charName] (plus optional [keySuffix]).
     * Returns an empty map if nothing has been saved yet or the stored data
     * can't be parsed.
     */
    fun loadAll(ctx: Context, charName: String, keySuffix: String = ""): Map<String, WizardTriggerState> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(charName, keySuffix), null) ?: return emptyMap()
        return try {
            val root = JSONObject(raw)
            val result = mutableMapOf<String, WizardTriggerState>()
            for (triggerId in root.keys()) {
                val obj = root.optJSONObject(triggerId) ?: continue
                try {
                    result[triggerId] = WizardTriggerState.fromJson(obj)
                } catch (_: Exception) {
                    // Corrupted individual entry — skip rather than discard all others
                }
            }
            result
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Load the wizard state for a specific [triggerId], or null if not found.
     */
    fun getById(ctx: Context, charName: String, triggerId: String, keySuffix: String = ""): WizardTriggerState? =
        loadAll(ctx, charName, keySuffix)[triggerId]

    /**
     * True if any wizard state is saved for [triggerId].
     * Only checks the stored keys; the individual states aren't parsed.
     */
    fun contains(ctx: Context, charName: String, triggerId: String, keySuffix: String = ""): Boolean {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(charName, keySuffix), null) ?: return false
        return try {
            // Can be true where getById returns null, when the entry is not an object or fails to
            // parse.
            JSONObject(raw).has(triggerId)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Persist [state] for [triggerId] under [charName].
     * Read-modify-write: loads the full map, replaces the one entry, writes back.
     */
    fun save(ctx: Context, charName: String, triggerId: String, state: WizardTriggerState, keySuffix: String = "") {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(key(charName, keySuffix), null)
        // An unparseable blob is replaced by an empty object, so every other entry under this key
        // is dropped on write.
        val root = try {
            if (raw.isNullOrEmpty()) JSONObject() else JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
        root.put(triggerId, state.toJson())
        prefs.edit().putString(key(charName, keySuffix), root.toString()).apply()
    }

    /**
     * Remove the wizard state for [triggerId].
     * No-op if the entry doesn't exist.
     */
    fun delete(ctx: Context, charName: String, triggerId: String, keySuffix: String = "") {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(key(charName, keySuffix), null) ?: return
        val root = try {
            JSONObject(raw)
        } catch (_: Exception) {
            // Unlike save, an unparseable blob is left untouched.
            return
        }
        if (!root.has(triggerId)) return
        root.remove(triggerId)
        prefs.edit().putString(key(charName, keySuffix), root.toString()).apply()
    }

    /**
     * Remove all wizard states for [charName].
     */
    fun clearAll(ctx: Context, charName: String, keySuffix: String = "") {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Removes only the blob for this suffix. Other suffixes for the same character stay.
        prefs.edit().remove(key(charName, keySuffix)).apply()
    }
}
