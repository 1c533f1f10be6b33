package com.bravitix.client

import android.content.SharedPreferences

/**
 * Android implementation. Wraps a [SharedPreferences].
 */
class AndroidKeyValueStore(private val prefs: SharedPreferences) : KeyValueStore {
    override fun getString(key: String, default: String?): String? = prefs.getString(key, default)
    override fun putString(key: String, value: String?) {
        prefs.edit().apply {
            // A null value removes the key, so a later getString returns the caller's default.
            if (value == null) remove(key) else putString(key, value)
        }.apply()
    }
    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    /**
     * Every write uses apply(), which updates the in-memory values at once and writes to disk in
     * the background.
     */
    override fun putBoolean(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }
    override fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
    override fun putInt(key: String, value: Int) { prefs.edit().putInt(key, value).apply() }
    override fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)
    override fun putLong(key: String, value: Long) { prefs.edit().putLong(key, value).apply() }
    override fun getFloat(key: String, default: Float): Float = prefs.getFloat(key, default)
    override fun putFloat(key: String, value: Float) { prefs.edit().putFloat(key, value).apply() }
    override fun contains(key: String): Boolean = prefs.contains(key)
    override fun remove(key: String) { prefs.edit().remove(key).apply() }
    /**
     * This returns the SharedPreferences map itself, which callers must not modify.
     */
    override fun all(): Map<String, Any?> = prefs.all
}
