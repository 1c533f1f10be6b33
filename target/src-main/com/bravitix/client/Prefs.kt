package com.bravitix.client

/** App-wide preference accessor; defaults to an in-memory store until [install] is called. */
object Prefs {
    /**
     * Volatile so a store installed on one thread is seen by get on others; values stored before
     * install are kept only in memory.
     */
    @Volatile private var current: KeyValueStore = InMemoryKeyValueStore()

    fun install(store: KeyValueStore) { current = store }

    fun get(): KeyValueStore = current
}
