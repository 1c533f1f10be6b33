/*
 * Turns the live GameSession list into a JSON array stored as one SharedPreferences string plus an
 * int, and reads it back as SavedSession records. save drops sessions whose name starts with
 * "Anonymous_", so the stored active index counts only the kept entries. load returns that index
 * unchanged next to the parsed list. clear removes both keys, after which load yields an empty
 * list and -1.
 */
package com.bravitix.client

import android.content.Context
import androidx.core.content.edit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists open character sessions in SharedPreferences.
 * Format: [{"name":"Char","password":"pass","host":"game.example","port":8500,"mud_name":"..."}]
 *
 * Anonymous sessions (name starting with "Anonymous_") are NOT persisted.
 */
object SessionPersistenceStore {

    private const val PREFS_NAME         = "ck_prefs"
    private const val KEY_SESSIONS       = "sessions_list"
    private const val KEY_ACTIVE_INDEX   = "active_session_index"

    data class SavedSession(
        val name:     String,
        val password: String,
        val host:     String = "game.example",
        val port:     Int    = 8500,
        val mudName:  String = ""
    )

    fun save(ctx: Context, sessions: List<GameSession>, activeIndex: Int) {
        val arr = JSONArray()
        /**
         * Stays -1 when the active session is anonymous or activeIndex matches no session.
         */
        var savedActive = -1
        /**
         * Example: for sessions [A, Anonymous_x, B] with activeIndex 2, two entries are stored and
         * the active index is 1, because arr.length() is read before B is put.
         */
        sessions.forEachIndexed { i, session ->
            if (session.charName.startsWith("Anonymous_")) return@forEachIndexed
            // The active index is kept as a position among the saved sessions.
            if (i == activeIndex) savedActive = arr.length()
            arr.put(JSONObject().apply {
                put("name",     session.charName)
                put("password", session.charPassword)
                put("host",     session.host)
                put("port",     session.port)
                put("mud_name", session.mudName)
            })
        }
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            putString(KEY_SESSIONS,     arr.toString())
            putInt   (KEY_ACTIVE_INDEX, savedActive)
        }
    }

    /** Returns (list of saved sessions, active index). Both empty/defaults if nothing saved. */
    fun load(ctx: Context): Pair<List<SavedSession>, Int> {
        val prefs  = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json   = prefs.getString(KEY_SESSIONS, "[]") ?: "[]"
        val active = prefs.getInt(KEY_ACTIVE_INDEX, -1)
        return try {
            val arr  = JSONArray(json)
            val list = mutableListOf<SavedSession>()
            for (i in 0 until arr.length()) {
                // An entry missing "name" or "password" is skipped on its own, while an unparsable
                // string reaches the outer catch and returns an empty list with -1.
                try {
                    val o = arr.getJSONObject(i)
                    list.add(SavedSession(
                        name     = o.getString("name"),
                        password = o.getString("password"),
                        host     = o.optString("host", "game.example"),
                        port     = o.optInt("port", 8500),
                        mudName  = o.optString("mud_name", "")
                    ))
                } catch (_: Exception) {}
            }
            // The active index is not checked against the list size, so skipped entries can leave
            // it past the end.
            list to active
        } catch (_: Exception) { emptyList<SavedSession>() to -1 }
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            remove(KEY_SESSIONS)
            remove(KEY_ACTIVE_INDEX)
        }
    }
}
