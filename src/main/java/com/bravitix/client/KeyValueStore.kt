/*
 * Declares typed get and put pairs keyed by strings, plus presence checks, removal and a dump of
 * every entry; each getter takes a fallback value alongside the key.
 */
package com.bravitix.client

/**
 * Key-value settings storage behind [Prefs]; [AndroidKeyValueStore] and
 * [InMemoryKeyValueStore] implement it.
 */
interface KeyValueStore {
    fun getString(key: String, default: String?): String?
    fun putString(key: String, value: String?)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)
    fun getLong(key: String, default: Long): Long
    fun putLong(key: String, value: Long)
    fun getFloat(key: String, default: Float): Float
    fun putFloat(key: String, value: Float)
    fun contains(key: String): Boolean
    fun remove(key: String)
    /**
     * Entries come back as Any?, so callers must check each value's type themselves.
     */
    fun all(): Map<String, Any?>
}
