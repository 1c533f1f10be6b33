/*
 * Serializes one character's stored scripts and custom channels into a tagged, pretty-printed JSON
 * document, and reads such documents back. Export loads both stores with the session's name and
 * persistence key suffix. It then wraps them with the format tag, a UTC timestamp, the app version
 * name and the source host and port. Import first parses and validates into a ParsedImport without
 * touching storage; applyImport then writes that result over the target character's stores.
 * Channel JSON is handled by ChannelStore, while script JSON is written and read by the two
 * private converters here, so those two must agree key for key.
 */
package com.bravitix.client

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Round-trip JSON exporter/importer for the user's scripts (aliases / triggers /
 * timers / variables / folders) plus their per-character custom channels.
 *
 * The output is a self-describing JSON document with a `format` tag so the importer
 * can refuse files that aren't ours, plus the source character + host + port.
 */
object ScriptExporter {

    /**
     * parseExportJson compares this exactly, so changing the string makes every earlier export
     * unimportable.
     */
    private const val FORMAT_TAG = "bravitix-export-v1"

    /**
     * Carries everything parseExportJson read, so a caller can show the source character, host,
     * port and time before calling applyImport; missing character fields arrive as "?" or port 0.
     */
    data class ParsedImport(
        val charName: String,
        val host: String,
        val port: Int,
        val exportedAt: String,
        val scripts: ScriptData,
        val customChannels: List<CustomChannel>,
    )

    /** Build a JSON document for [session]. Returns the string body. */
    fun buildExportJson(ctx: Context, session: GameSession): String {
        /**
         * One suffix is used for both stores, so the exported scripts and channels belong to the
         * same persisted profile.
         */
        val suffix = session.persistenceKeySuffix()
        val scripts = ScriptStore.load(session.charName, suffix)
        val customs = ChannelStore.load(session.charName, suffix)

        val root = JSONObject()
        root.put("format", FORMAT_TAG)
        root.put("exportedAt", iso8601(Date()))
        root.put("appBuildName", buildName(ctx))
        root.put("character", JSONObject().apply {
            put("name", session.charName)
            put("host", session.host)
            put("port", session.port)
        })
        root.put("scripts", scriptDataToJson(scripts))
        root.put("customChannels", ChannelStore.channelsToJsonArray(customs))
        return root.toString(2) // pretty-printed
    }

    /** Suggested filename: bravitix_<charname>_<host>_<port>_<YYYY-MM-DD>.json */
    fun suggestedFilename(session: GameSession): String {
        // Uses the device's local time zone, unlike exportedAt, which is UTC, so near midnight the
        // two dates can differ.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        // Example: "Bob the Great!" becomes "Bob_the_Great_"; the host pattern also keeps dots and
        // hyphens, so "play.host-1.net" is left unchanged.
        val safeChar = session.charName.replace(Regex("[^A-Za-z0-9_]"), "_")
        val safeHost = session.host.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return "bravitix_${safeChar}_${safeHost}_${session.port}_$today.json"
    }

    /** Parse + validate. Returns null on failure or when the format tag doesn't match. */
    fun parseExportJson(json: String): ParsedImport? {
        // Any exception turns into null: malformed JSON, a wrong type, or a single entry missing a
        // required field such as name. One bad entry therefore rejects the whole file.
        return try {
            val root = JSONObject(json)
            val format = root.optString("format")
            // optString gives "" when the key is absent, so untagged JSON is refused here.
            if (format != FORMAT_TAG) return null
            // Missing sections default to empty containers, so a tagged file with no scripts
            // parses as an empty package rather than failing.
            val char = root.optJSONObject("character") ?: JSONObject()
            val scripts = jsonToScriptData(root.optJSONObject("scripts") ?: JSONObject())
            val customs = ChannelStore.jsonArrayToChannels(root.optJSONArray("customChannels") ?: JSONArray())
            ParsedImport(
                charName = char.optString("name", "?"),
                host = char.optString("host", "?"),
                port = char.optInt("port", 0),
                exportedAt = root.optString("exportedAt", "?"),
                scripts = scripts,
                customChannels = customs,
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Persist an imported package into [targetCharName]'s storage. Replaces, doesn't merge. */
    fun applyImport(ctx: Context, targetCharName: String, targetKeySuffix: String, parsed: ParsedImport): Pair<ScriptData, List<CustomChannel>> {
        // Scripts are saved before channels. The returned pair is the parsed data itself, not a
        // reload from storage.
        ScriptStore.save(targetCharName, parsed.scripts, targetKeySuffix)
        ChannelStore.save(targetCharName, parsed.customChannels, targetKeySuffix)
        return parsed.scripts to parsed.customChannels
    }

    // ── JSON ↔ data model ───────────────────────────────────────────

    private fun scriptDataToJson(d: ScriptData): JSONObject {
        // Every key written here must match the key jsonToScriptData reads back, or that field is
        // lost or rejected on import.
        val root = JSONObject()
        root.put("aliases", JSONArray().apply {
            d.aliases.forEach { a ->
                put(JSONObject().apply {
                    put("id", a.id); put("name", a.name); put("alias", a.alias)
                    put("commands", a.commands); put("enabled", a.enabled); put("folder", a.folder)
                })
            }
        })
        root.put("triggers", JSONArray().apply {
            d.triggers.forEach { t ->
                put(JSONObject().apply {
                    put("id", t.id); put("name", t.name); put("pattern", t.pattern)
                    put("commands", t.commands); put("enabled", t.enabled)
                    put("caseSensitive", t.caseSensitive); put("isRegex", t.isRegex); put("folder", t.folder)
                })
            }
        })
        root.put("timers", JSONArray().apply {
            d.timers.forEach { m ->
                put(JSONObject().apply {
                    put("id", m.id); put("name", m.name); put("intervalSec", m.intervalSec)
                    put("type", m.type); put("commands", m.commands); put("enabled", m.enabled)
                    put("folder", m.folder)
                })
            }
        })
        root.put("variables", JSONArray().apply {
            d.variables.forEach { v ->
                put(JSONObject().apply { put("id", v.id); put("name", v.name); put("value", v.value) })
            }
        })
        // One array of folder names per script type, keyed as in ScriptData.folders.
        root.put("folders", JSONObject().apply {
            d.folders.forEach { (k, v) -> put(k, JSONArray(v)) }
        })
        return root
    }

    /**
     * Required fields use get* and throw when absent, which parseExportJson turns into null.
     * Optional fields fall back: enabled true, caseSensitive and isRegex false, folder "", type
     * "repeat". An entry without an id gets a fresh random UUID, so importing such a file twice
     * yields different ids.
     */
    private fun jsonToScriptData(root: JSONObject): ScriptData {
        val s = ScriptData()
        val aliases = root.optJSONArray("aliases") ?: JSONArray()
        for (i in 0 until aliases.length()) {
            val o = aliases.getJSONObject(i)
            s.aliases.add(Alias(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.getString("name"),
                alias = o.getString("alias"),
                commands = o.getString("commands"),
                enabled = o.optBoolean("enabled", true),
                folder = o.optString("folder", ""),
            ))
        }
        val triggers = root.optJSONArray("triggers") ?: JSONArray()
        for (i in 0 until triggers.length()) {
            val o = triggers.getJSONObject(i)
            s.triggers.add(Trigger(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.getString("name"),
                pattern = o.getString("pattern"),
                commands = o.getString("commands"),
                enabled = o.optBoolean("enabled", true),
                caseSensitive = o.optBoolean("caseSensitive", false),
                isRegex = o.optBoolean("isRegex", false),
                folder = o.optString("folder", ""),
            ))
        }
        val timers = root.optJSONArray("timers") ?: JSONArray()
        for (i in 0 until timers.length()) {
            val o = timers.getJSONObject(i)
            s.timers.add(Timer(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.getString("name"),
                intervalSec = o.getInt("intervalSec"),
                type = o.optString("type", "repeat"),
                commands = o.getString("commands"),
                enabled = o.optBoolean("enabled", true),
                folder = o.optString("folder", ""),
            ))
        }
        val variables = root.optJSONArray("variables") ?: JSONArray()
        for (i in 0 until variables.length()) {
            val o = variables.getJSONObject(i)
            s.variables.add(Variable(
                id = o.optString("id", UUID.randomUUID().toString()),
                name = o.getString("name"),
                value = o.getString("value"),
            ))
        }
        val folders = root.optJSONObject("folders")
        // Only these three folder keys are read; any other key in the exported folders object is
        // dropped on import.
        for (k in listOf("alias", "trigger", "timer")) {
            // When the folders object or this key is absent, ScriptData's default for that type
            // stays as constructed.
            val arr = folders?.optJSONArray(k) ?: continue
            // Example: ["Combat ", "", "Combat", "Heal"] becomes ["Combat", "Heal"]. Trimming
            // happens before distinct, and first-appearance order is kept.
            s.folders[k] = (0 until arr.length()).map { arr.optString(it).trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .toMutableList()
        }
        return s
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private fun iso8601(d: Date): String {
        // The literal 'Z' is correct only because the next line forces UTC. A new formatter per
        // call means no SimpleDateFormat instance is shared.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(d)
    }

    /**
     * A failed package lookup or a null versionName both yield "?", so the export still completes.
     */
    private fun buildName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }
}
