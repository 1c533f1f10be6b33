package com.bravitix.client

// In-memory store; never persists.
class InMemoryKeyValueStore : KeyValueStore {
    private val data = mutableMapOf<String, Any?>()

    /**
     * A value of another type reads as the default; getInt on a key set by putLong returns
     * default.
     */
    @Synchronized override fun getString(key: String, default: String?): String? = (data[key] as? String) ?: default
    @Synchronized override fun putString(key: String, value: String?) {
        // Null removes the key, so contains() is false afterwards.
        if (value == null) data.remove(key) else data[key] = value
    }
    @Synchronized override fun getBoolean(key: String, default: Boolean): Boolean = (data[key] as? Boolean) ?: default
    @Synchronized override fun putBoolean(key: String, value: Boolean) { data[key] = value }
    @Synchronized override fun getInt(key: String, default: Int): Int = (data[key] as? Int) ?: default
    @Synchronized override fun putInt(key: String, value: Int) { data[key] = value }
    @Synchronized override fun getLong(key: String, default: Long): Long = (data[key] as? Long) ?: default
    @Synchronized override fun putLong(key: String, value: Long) { data[key] = value }
    @Synchronized override fun getFloat(key: String, default: Float): Float = (data[key] as? Float) ?: default
    @Synchronized override fun putFloat(key: String, value: Float) { data[key] = value }
    @Synchronized override fun contains(key: String): Boolean = data.containsKey(key)
    @Synchronized override fun remove(key: String) { data.remove(key) }
    /**
     * Returns a copy; later writes do not show in it.
     */
    @Synchronized override fun all(): Map<String, Any?> = data.toMap()
}
