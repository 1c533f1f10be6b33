package com.bravitix.client

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * One-shot data migrations for the Android `ck_prefs`
 * SharedPreferences blob.
 *
 * Each migration is gated by a `migration_<name>_v<N>` boolean flag
 * so re-running the binary is a no-op. Flag keys MUST never be
 * deleted — that would re-trigger the migration on every install.
 *
 * Threading: `runAll` is synchronous.
 */
object AndroidMigrations {
    private const val PREFS_NAME = "ck_prefs"
    private const val TAG = "AndroidMigrations"
    private const val SENTINEL_WAIT_PREFIX = "migration_wait_prefix_v1"

    /**
     * Run every registered migration in order. Safe to call repeatedly.
     * Returns the total number of script bodies that were rewritten.
     */
    fun runAll(ctx: Context): Int {
        return migrateWaitPrefix(ctx)
    }

    /**
     * Bare `wait N` → `#wait N` migration.
     *
     * Rewrites the alias/trigger/timer `commands` field of every
     * `tools_*` prefs blob. Already-qualified `#wait N` lines are
     * skipped via a not-preceded-by-`#` lookbehind. Idempotent —
     * flagged the same way as every other migration in this file.
     */
    private fun migrateWaitPrefix(ctx: Context): Int {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Once the flag is set, the scan never runs again and the method reports 0 rewrites.
        if (prefs.getBoolean(SENTINEL_WAIT_PREFIX, false)) return 0

        // Collect rewrites first so the Map returned by getAll() is
        // never mutated.
        var rewrites = 0
        val mutations = mutableMapOf<String, String>()
        for ((k, v) in prefs.all) {
            if (!k.startsWith("tools_")) continue
            // Values that are not strings are skipped.
            val raw = v as? String ?: continue
            // A null result means the value did not parse as JSON, and the key is left untouched.
            val result = rewriteWaitsInBlob(raw) ?: continue
            if (result.second > 0) {
                mutations[k] = result.first
                rewrites += result.second
            }
        }

        if (mutations.isNotEmpty()) {
            val editor: SharedPreferences.Editor = prefs.edit()
            for ((k, v) in mutations) editor.putString(k, v)
            // The flag goes in the same editor as the rewrites, so the rewrites and the flag are
            // committed together.
            editor.putBoolean(SENTINEL_WAIT_PREFIX, true)
            editor.apply()
            android.util.Log.i(
                TAG,
                "wait-prefix: rewrote $rewrites script body/bodies across " +
                    "${mutations.size} key(s) (bare 'wait N' → '#wait N')"
            )
        } else {
            // Flag bare installs / no-op migrations too — no need to
            // re-scan on next startup.
            prefs.edit().putBoolean(SENTINEL_WAIT_PREFIX, true).apply()
        }
        // This counts commands strings that changed, not individual waits. "wait 1;wait 2" in one
        // alias counts as 1.
        return rewrites
    }

    /** Bare `wait N` — not preceded by `#` or a word character. */
    private val bareWaitRe = Regex(
        """(?<![#\w])wait\s+(\d+(?:\.\d+)?)\b""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Parse [raw] as a scripts blob, rewrite bare `wait N` to `#wait N`
     * in every alias/trigger/timer `commands` string, and return the
     * re-serialized JSON + rewrite count. Returns null when [raw]
     * isn't a recognizable scripts blob.
     */
    private fun rewriteWaitsInBlob(raw: String): Pair<String, Int>? {
        // Any parse failure, including a top-level value that is not a JSON object, yields null
        // instead of throwing.
        return try {
            val obj = JSONObject(raw)
            var count = 0
            count += rewriteArrayCommands(obj, "aliases")
            count += rewriteArrayCommands(obj, "triggers")
            count += rewriteArrayCommands(obj, "timers")
            // obj is re-serialized even when count is 0, but the caller only stores it when count
            // > 0.
            obj.toString() to count
        } catch (_: Exception) {
            null
        }
    }

    private fun rewriteArrayCommands(obj: JSONObject, arrName: String): Int {
        val arr = obj.optJSONArray(arrName) ?: return 0
        var changed = 0
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // Items without a "commands" key are skipped.
            val cmds = item.optString("commands", null) ?: continue
            // Because matching ignores case, "WAIT 2.5" becomes "#wait 2.5". "#wait 3" and "await
            // 1" are left alone because the lookbehind rejects '#' and word characters.
            val rewritten = cmds.replace(bareWaitRe) { m -> "#wait ${m.groupValues[1]}" }
            if (rewritten != cmds) {
                item.put("commands", rewritten)
                changed += 1
            }
        }
        return changed
    }
}
