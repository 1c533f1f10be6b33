package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * Migration helper that rewrites every stored alias / trigger
 * / timer body in a character's tool bundle, replacing the legacy
 * `wait N` *statement* form with the `#wait N` directive.
 */
internal class ScriptStoreRewriter(private val prefs: KeyValueStore) {

    // Bare `wait N` as a statement: NOT preceded by `#` or another
    // word character (so `mywait 5` survives), case-insensitive,
    // whitespace required after `wait` (so `wait_for 5` survives),
    // and the number must end at a word boundary.
    private val bareWaitRe = Regex("""(?<![#\w])wait\s+(\d+(?:\.\d+)?)\b""", RegexOption.IGNORE_CASE)

    /**
     * Walk aliases / triggers / timers under [key], rewriting any
     * legacy `wait N` body to the `#wait N` form. Idempotent —
     * already-rewritten bodies don't match.
     * Returns the number of command bodies changed.
     */
    fun rewriteWaitsIn(key: String): Int {
        // A missing key changes and writes nothing.
        val raw = prefs.getString(key, null) ?: return 0
        return try {
            val obj = JSONObject(raw)
            var changed = 0
            // The variables array is never rewritten.
            changed += rewriteArrayCommands(obj, "aliases")
            changed += rewriteArrayCommands(obj, "triggers")
            changed += rewriteArrayCommands(obj, "timers")
            // Writing only on change keeps an already-migrated bundle untouched.
            if (changed > 0) prefs.putString(key, obj.toString())
            changed
        } catch (e: Exception) {
            // An unreadable blob is left as stored and reports no changes.
            0
        }
    }

    /** In-place rewrite of a single JSON array's `commands` strings. */
    private fun rewriteArrayCommands(obj: JSONObject, arrName: String): Int {
        val arr = obj.optJSONArray(arrName) ?: return 0
        var n = 0
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val cmds = item.optString("commands", null) ?: continue
            // Keeps the number text and collapses the whitespace; "say hi;WAIT  2.5" becomes "say
            // hi;#wait 2.5".
            val rewritten = bareWaitRe.replace(cmds) { "#wait ${it.groupValues[1]}" }
            // Counts bodies, not matches: three waits in one body add one.
            if (rewritten != cmds) {
                item.put("commands", rewritten)
                n++
            }
        }
        return n
    }
}
