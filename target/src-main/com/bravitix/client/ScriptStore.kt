package com.bravitix.client

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tool-script persistence with a live change bus.
 *
 * Each character name + suffix (`tools_${name}_${suffix}`) keeps its
 * own JSON blob in the app preferences.
 */
object ScriptStore {

    /**
     * Copy-on-write, so the loop in save walks a snapshot and a listener may observe or unobserve
     * while it is being notified.
     */
    private val listeners = CopyOnWriteArrayList<(charName: String, suffix: String) -> Unit>()

    /** Subscribe to save events. */
    fun observe(listener: (charName: String, suffix: String) -> Unit) {
        listeners.add(listener)
    }
    fun unobserve(listener: (charName: String, suffix: String) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * On-disk key: `tools_<charName>`, or `tools_<charName>_<suffix>`
     * when a non-empty suffix is given.
     */
    private fun key(charName: String, keySuffix: String = ""): String =
        if (keySuffix.isNotEmpty()) "tools_${charName}_$keySuffix" else "tools_$charName"

    /** Load a character's script bundle, or empty if none is saved. */
    fun load(charName: String, keySuffix: String = ""): ScriptData {
        // A missing key gives an empty bundle without logging.
        val raw = Prefs.get().getString(key(charName, keySuffix), null) ?: return ScriptData()
        // One bad entry (a missing required field or a non-object element) fails the whole bundle,
        // which then loads as empty rather than partly.
        return try {
            val obj = JSONObject(raw)
            val aliases = CopyOnWriteArrayList<Alias>()
            val triggers = CopyOnWriteArrayList<Trigger>()
            val timers = CopyOnWriteArrayList<Timer>()
            val variables = CopyOnWriteArrayList<Variable>()

            // An absent array counts as empty.
            val aArr = obj.optJSONArray("aliases") ?: JSONArray()
            for (i in 0 until aArr.length()) {
                val o = aArr.getJSONObject(i)
                // An entry without an id gets a fresh random UUID on every load, so its id only
                // becomes stable once save writes it back.
                aliases.add(Alias(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    name = o.getString("name"), alias = o.getString("alias"),
                    commands = o.getString("commands"), enabled = o.optBoolean("enabled", true),
                    folder = o.optString("folder", ""),
                ))
            }
            val tArr = obj.optJSONArray("triggers") ?: JSONArray()
            for (i in 0 until tArr.length()) {
                val o = tArr.getJSONObject(i)
                triggers.add(Trigger(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    name = o.getString("name"), pattern = o.getString("pattern"),
                    commands = o.getString("commands"),
                    enabled = o.optBoolean("enabled", true),
                    caseSensitive = o.optBoolean("caseSensitive", false),
                    isRegex = o.optBoolean("isRegex", false),
                    folder = o.optString("folder", ""),
                ))
            }
            val mArr = obj.optJSONArray("timers") ?: JSONArray()
            for (i in 0 until mArr.length()) {
                val o = mArr.getJSONObject(i)
                // intervalSec is required; type falls back to "repeat".
                timers.add(Timer(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    name = o.getString("name"),
                    intervalSec = o.getInt("intervalSec"),
                    type = o.optString("type", "repeat"),
                    commands = o.getString("commands"),
                    enabled = o.optBoolean("enabled", true),
                    folder = o.optString("folder", ""),
                ))
            }
            val vArr = obj.optJSONArray("variables") ?: JSONArray()
            for (i in 0 until vArr.length()) {
                val o = vArr.getJSONObject(i)
                variables.add(Variable(
                    id = o.optString("id", UUID.randomUUID().toString()),
                    name = o.getString("name"), value = o.getString("value"),
                ))
            }
            // Folder names are trimmed, blanks dropped and duplicates removed keeping first order:
            // [" a", "a", ""] becomes ["a"].
            ScriptData(aliases, triggers, timers, variables).also { sd ->
                // Folder blob is optional; a missing key is tolerated.
                val fobj = obj.optJSONObject("folders")
                // Only these three kinds are read back, though save writes every kind in
                // data.folders.
                for (kind in listOf("alias", "trigger", "timer")) {
                    // A kind missing from the blob leaves that entry of sd.folders as ScriptData
                    // built it.
                    val arr = fobj?.optJSONArray(kind) ?: continue
                    sd.folders[kind] = (0 until arr.length())
                        .map { arr.optString(it).trim() }
                        .filter { it.isNotEmpty() }
                        .distinct()
                        .toMutableList()
                }
            }
        } catch (e: Exception) {
            // The stored text stays as it was, but a save after this empty result replaces it.
            Log.get().logException("ScriptStore", "load failed for $charName/$keySuffix", e)
            ScriptData()
        }
    }

    /** Persist the bundle and notify every observer. */
    fun save(charName: String, data: ScriptData, keySuffix: String = "") {
        // Every id is written, so ids generated by load persist from here on.
        val aArr = JSONArray()
        for (a in data.aliases) aArr.put(JSONObject().apply {
            put("id", a.id); put("name", a.name); put("alias", a.alias)
            put("commands", a.commands); put("enabled", a.enabled)
            put("folder", a.folder)
        })
        val tArr = JSONArray()
        for (t in data.triggers) tArr.put(JSONObject().apply {
            put("id", t.id); put("name", t.name); put("pattern", t.pattern)
            put("commands", t.commands); put("enabled", t.enabled)
            put("caseSensitive", t.caseSensitive); put("isRegex", t.isRegex)
            put("folder", t.folder)
        })
        val mArr = JSONArray()
        for (m in data.timers) mArr.put(JSONObject().apply {
            put("id", m.id); put("name", m.name); put("intervalSec", m.intervalSec)
            put("type", m.type); put("commands", m.commands); put("enabled", m.enabled)
            put("folder", m.folder)
        })
        val vArr = JSONArray()
        for (v in data.variables) vArr.put(JSONObject().apply {
            put("id", v.id); put("name", v.name); put("value", v.value)
        })
        val out = JSONObject().apply {
            put("aliases", aArr); put("triggers", tArr)
            put("timers", mArr); put("variables", vArr)
            // Folder tree — stored as a flat array per kind.
            put("folders", JSONObject().apply {
                for ((kind, list) in data.folders) {
                    // Lists are written as given; trimming and de-duplication happen only on load.
                    put(kind, JSONArray(list))
                }
            })
        }
        // Listeners run only after putString returns, so one that reloads here reads the new data.
        Prefs.get().putString(key(charName, keySuffix), out.toString())
        // Surface the change to whoever's watching; observer failures
        // are swallowed so one bad listener can't block the rest.
        for (lambda in listeners) runCatching { lambda(charName, keySuffix) }
    }
}
