package com.bravitix.client

import org.json.JSONObject

/**
 * Data Sync envelope: moves user configuration between devices or installs.
 * Carries scripts, channels/popups, themes, feature flags and layout, never
 * credentials. The deny-list is enforced twice: when building an export and
 * again when importing one, so a crafted or corrupted file cannot plant a
 * denied key.
 *
 * The payload is a typed_value tree of store entries, filtered by [Category]
 * and sanitized against the deny-list, wrapped in a versioned envelope.
 */
object SyncEnvelope {
    const val FORMAT_VERSION = 2
    const val SLOT_PLUGIN_PREFIX = "plugin."
    const val SLOT_PREFS = "prefs.json"

    /** Pref keys that must NEVER leave the device or enter a sync payload. */
    private val DENY_EXACT =
        setOf(
            "desktop_profiles",
            "plugin_folder_tree_uri",
        )
    private val DENY_SUBSTRINGS =
        listOf("websync", "password", "passwd", "token", "secret", "credential")

    /** True when the key must never be exported or imported. */
    fun denied(key: String): Boolean {
        if (key in DENY_EXACT) return true
        // Lowercasing makes the substring match case-insensitive, so "API_Token" is denied. The
        // exact-match check above is case-sensitive.
        val lower = key.lowercase()
        return DENY_SUBSTRINGS.any { lower.contains(it) }
    }

    /** Which optional section a pref key belongs to, or null for a key that
     *  is denied or belongs to no section (such keys are not carried). */
    fun categoryOf(key: String): Category? {
        // The deny check runs before prefix matching, so "tools_password" is dropped even though
        // its prefix would place it in SCRIPTS.
        if (denied(key)) return null
        return when {
            key.startsWith("tools_") ||
                key.startsWith("zs_state_") -> Category.SCRIPTS
            key.startsWith("custom_channels_") ||
                key.startsWith("popup_channels_") ||
                key.startsWith("notif_channels_") -> Category.CHANNELS
            key == "custom_themes_v1" || key.startsWith("ui_theme_id") ||
                key.startsWith("android_theme_id") -> Category.THEMES
            key.startsWith("features_") || key.startsWith("gag_prompt_") ||
                key == "repeat_mode" || key == "pref_echo_input" ||
                key == "sessions_list" || key == "active_session_index" -> Category.SETTINGS
            key.startsWith("font_size_") || key.startsWith("joystick_") ||
                key.startsWith("desktop_window_") || key.startsWith("ui_panels_") ||
                key == "pref_keep_screen_on" || key == "pref_background_connection" ||
                key == "plugin_dir_override" -> Category.DEVICE
            else -> null
        }
    }

    /** An importable section. The user picks (and may de-select) these. */
    enum class Category(val id: String, val label: String, val defaultOn: Boolean) {
        SCRIPTS("scripts", "Scripts (aliases / triggers / timers)", true),
        CHANNELS("channels", "Channels & popups", true),
        THEMES("themes", "Themes (custom library + selections)", true),
        SETTINGS("settings", "Game settings & features", true),
        DEVICE("device", "Device layout (fonts, joystick, window)", false),
        ;

        companion object {
            /**
             * An id that matches no category returns null.
             */
            fun byId(id: String): Category? = entries.firstOrNull { it.id == id }
        }
    }

    /**
     * Build the envelope plaintext from a store dump (key → value map).
     * Only keys in [selected] categories are carried; denied keys never make
     * it. Returns the JSON string.
     */
    fun build(
        storeDump: Map<String, Any?>,
        selected: Set<Category>,
        platform: String,
        clientVersion: String,
        exportedAtIso: String,
    ): String {
        // Group carried keys by category id.
        val categories = JSONObject()
        for ((key, value) in storeDump) {
            // Null values are skipped because there is no typed_value tag for null.
            if (value == null) continue
            val cat = categoryOf(key) ?: continue
            if (cat !in selected) continue
            // Sections are created only when a key lands in them, so an unselected or empty
            // category produces no section at all.
            val bucket =
                categories.optJSONObject(cat.id) ?: JSONObject().also {
                    categories.put(cat.id, it)
                }
            bucket.put(
                key,
                when (value) {
                    is Boolean -> JSONObject().put("t", "b").put("v", value)
                    is Int -> JSONObject().put("t", "i").put("v", value)
                    is Long -> JSONObject().put("t", "l").put("v", value)
                    is Float -> JSONObject().put("t", "f").put("v", value.toDouble())
                    is Double -> JSONObject().put("t", "f").put("v", value)
                    is String -> JSONObject().put("t", "s").put("v", value)
                    else -> JSONObject().put("t", "s").put("v", value.toString())
                },
            )
        }
        return JSONObject()
            .put("formatVersion", FORMAT_VERSION)
            .put("exportedAt", exportedAtIso)
            .put("platform", platform)
            .put("clientVersion", clientVersion)
            .put("categories", categories)
            .toString()
    }

    /**
     * A parsed envelope with denied keys already stripped. [categories]
     * maps each [Category] to its decoded key→value entries.
     */
    data class Parsed(
        val platform: String,
        val clientVersion: String,
        val exportedAt: String,
        val categories: Map<Category, Map<String, Any>>,
    ) {
        /**
         * Counts only the entries that survived decoding, categorizing and the deny-list.
         */
        val totalKeys: Int get() = categories.values.sumOf { it.size }
    }

    /** Returns null if the JSON is unreadable, formatVersion is missing or
     *  below 1, or the expected key section is absent. */
    fun parse(raw: String): Parsed? {
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // A missing formatVersion defaults to -1 and is rejected. Any version above 1 is read with
        // the sectioned layout.
        val fv = obj.optInt("formatVersion", -1)
        if (fv < 1) return null
        val out = mutableMapOf<Category, MutableMap<String, Any>>()
        // v1 was a single flat "keys" map; v2+ groups keys into category
        // sections. Both are categorized and filtered the same way.
        if (fv == 1) {
            val keys = obj.optJSONObject("keys") ?: return null
            val it = keys.keys()
            while (it.hasNext()) {
                val k = it.next()
                parseAdmit(out, k, keys.opt(k))
            }
        } else {
            val categories = obj.optJSONObject("categories") ?: return null
            val catIt = categories.keys()
            while (catIt.hasNext()) {
                // The section name is ignored apart from skipping non-object entries. Each key is
                // re-categorized by its own name below.
                val cat = categories.optJSONObject(catIt.next()) ?: continue
                val kit = cat.keys()
                while (kit.hasNext()) {
                    val k = kit.next()
                    parseAdmit(out, k, cat.opt(k))
                }
            }
        }
        return Parsed(
            platform = obj.optString("platform", "?"),
            clientVersion = obj.optString("clientVersion", "?"),
            exportedAt = obj.optString("exportedAt", "?"),
            categories = out,
        )
    }

    /** Decode one typed_value [o] back to its native form; null when the
     *  type tag isn't recognized or the value is null (the entry is dropped).
     *  Untyped values are kept as-is, other numbers become Float and anything
     *  else becomes its string form. */
    private fun parseDecode(o: Any?): Any? =
        when {
            // A typed value needs both "t" and "v". A JSONObject missing either falls through to
            // the final branch and becomes its JSON text.
            o is JSONObject && o.has("t") && o.has("v") ->
                when (o.optString("t")) {
                    "b" -> o.optBoolean("v")
                    "i" -> o.optInt("v")
                    "l" -> o.optLong("v")
                    "f" -> o.optDouble("v").toFloat()
                    "s" -> o.optString("v")
                    else -> null
                }
            // JSONObject.NULL is the JSON null placeholder. Both it and a real null drop the
            // entry.
            o == null || o == JSONObject.NULL -> null
            o is Boolean || o is Int || o is Long || o is String -> o
            // Untyped numbers other than Int or Long, such as 1.5 in a v1 file, become Float
            // (1.5f).
            o is Number -> o.toFloat()
            else -> o.toString()
        }

    /** Categorize, filter, typed-restore a raw pref key/value into [out]. */
    private fun parseAdmit(
        out: MutableMap<Category, MutableMap<String, Any>>,
        k: String,
        o: Any?,
    ) {
        val v = parseDecode(o) ?: return
        // Categorize via categoryOf — it runs the deny-list, so a sensitive key
        // is dropped whatever category a crafted export files it under.
        val cat = categoryOf(k) ?: return
        // A key seen again, even in another section, overwrites the earlier value.
        out.getOrPut(cat) { mutableMapOf() }[k] = v
    }

    /**
     * Apply a parsed envelope's selected [categories] into [store], with the
     * deny-list applied a second time. [selected] is the user's import-side
     * choice.
     */
    fun apply(
        parsed: Parsed,
        selected: Set<Category>,
        store: KeyValueStore,
    ) {
        for ((cat, entries) in parsed.categories) {
            // Parsed holds every category found in the file. The user's import choice is applied
            // only here.
            if (cat !in selected) continue
            for ((key, value) in entries) {
                // This check repeats the deny-list for any Parsed built without going through
                // parse().
                if (denied(key)) continue
                when (value) {
                    is Boolean -> store.putBoolean(key, value)
                    is Int -> store.putInt(key, value)
                    is Long -> store.putLong(key, value)
                    is Float -> store.putFloat(key, value)
                    is Double -> store.putFloat(key, value.toFloat())
                    is String -> store.putString(key, value)
                    else -> store.putString(key, value.toString())
                }
            }
        }
    }
}
