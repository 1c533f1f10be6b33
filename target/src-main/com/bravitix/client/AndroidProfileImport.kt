package com.bravitix.client

import android.app.Activity
import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Android-side helpers for applying a parsed sync envelope to the
 * local app.
 */
object AndroidProfileImport {

    /**
     * Merge profile-carried character rows from `sessions_list` into the
     * character store.
     *
     * Dedupe key is case-insensitive character name plus the MUD identity
     * (case-insensitive host + port). Existing rows win.
     *
     * Returns the number of characters added.
     */
    fun importCharacters(activity: Activity, parsed: SyncEnvelope.Parsed): Int {
        val settings = parsed.categories[SyncEnvelope.Category.SETTINGS]
        // This returns 0 when there is no SETTINGS category or sessions_list is not a string.
        val sessionsJson = settings?.get("sessions_list") as? String ?: return 0
        // Malformed sessions_list text throws JSONException out of this method.
        val incoming = JSONArray(sessionsJson)
        val existing = CharacterStore.load(activity)
        var added = 0

        for (i in 0 until incoming.length()) {
            val row = incoming.optJSONObject(i) ?: continue
            val name = row.optString("name").trim()
            // A missing host or port falls back to bravitix.com and 8500.
            val host = row.optString("host", "bravitix.com").trim()
            val port = row.optInt("port", 8500)
            // Rows with a blank name or host, or a port outside 1..65535, are dropped.
            if (name.isBlank() || host.isBlank() || port !in 1..65535) continue

            // existing grows as rows are added, so repeats within the incoming list are also
            // deduped.
            val duplicate = existing.any {
                it.name.equals(name, ignoreCase = true) &&
                    it.host.equals(host, ignoreCase = true) &&
                    it.port == port
            }
            if (duplicate) continue

            existing += Character(
                name = name,
                password = row.optString("password"),
                host = host,
                port = port,
                mudName = row.optString("mud_name"),
            )
            added += 1
        }

        // The store is only rewritten when at least one row was added.
        if (added > 0) CharacterStore.save(activity, existing)
        return added
    }

    /**
     * Create an envelope copy with character rows and plugin-dir settings
     * stripped from every category.
     */
    fun settingsOnly(parsed: SyncEnvelope.Parsed): SyncEnvelope.Parsed {
        // These keys are removed from every category, not only SETTINGS.
        val nonSettingsKeys = setOf("sessions_list", "active_session_index", "plugin_dir_override")
        return parsed.copy(
            categories = parsed.categories.mapValues { (_, entries) ->
                entries.filterKeys { it !in nonSettingsKeys }
            }
        )
    }
}
