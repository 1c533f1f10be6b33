package com.bravitix.client

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-host storage for user colors:
 *   - assigned palette index per speaker (auto pick mode)
 *   - user-selected ARGB override per speaker (custom mode)
 *   - recent custom colors (global per host)
 *
 * Storage shape (per host):
 *   {
 *     "speakers": { "<speaker>": <paletteIndex> , ... },
 *     "next": <nextIndexToUse>,
 *     "overrides": { "<speaker>": <argb> , ... },
 *     "recents": [ <argb>, ... ]   // most-recent first
 *   }
 */
object UserColorStore {
    private const val MAX_ENTRIES = 256
    private const val MAX_RECENTS = 7

    /**
     * Host is lowercased so "Foo" and "foo" share one stored entry, matching the cache key used in
     * loadOrInit.
     */
    private fun key(host: String) = "user_colors_${host.lowercase(Locale.ROOT)}"

    // ---- cache (per-host, in-memory) -------------------------------------
    private data class Cache(
        val map: MutableMap<String, Int>,
        var nextIndex: Int,
        val overrides: MutableMap<String, Int>,
        val recents: MutableList<Int>
    )

    private val cacheByHost = HashMap<String, Cache>()

    // ---- assigned index (auto pick) --------------------------------------

    @Synchronized
    fun assign(host: String?, speaker: String, paletteSize: Int): Int {
        /**
         * Blank input or an empty palette returns 0 and stores nothing; this also keeps the modulo
         * below from dividing by zero.
         */
        if (host.isNullOrBlank() || speaker.isBlank() || paletteSize <= 0) return 0
        val cache = loadOrInit(host)
        val key = speaker.lowercase(Locale.ROOT)
        val existing = cache.map[key]
        /**
         * A stored index is reduced by the current size, so a palette that shrank still gives an
         * in-range index (stored 9, size 8 gives 1).
         */
        if (existing != null) return existing % paletteSize
        /**
         * nextIndex keeps counting past the palette size, so picks cycle through it; with size 8,
         * next 10 gives 2.
         */
        val idx = cache.nextIndex % paletteSize
        cache.map[key] = idx
        cache.nextIndex += 1
        /**
         * Once more than MAX_ENTRIES speakers are held, a new assignment stays in the in-memory
         * cache and is not written here.
         */
        if (cache.map.size <= MAX_ENTRIES) persist(host, cache)
        return idx
    }

    // ---- user override (custom mode) -------------------------------------

    @Synchronized
    fun getOverrideArgb(host: String?, speaker: String): Int? {
        if (host.isNullOrBlank() || speaker.isBlank()) return null
        val cache = loadOrInit(host)
        return cache.overrides[speaker.lowercase(Locale.ROOT)]
    }

    @Synchronized
    fun setOverrideArgb(host: String?, speaker: String, argb: Int?) {
        if (host.isNullOrBlank() || speaker.isBlank()) return
        val cache = loadOrInit(host)
        val k = speaker.lowercase(Locale.ROOT)
        if (argb == null) cache.overrides.remove(k) else cache.overrides[k] = argb
        persist(host, cache)
    }

    // ---- recent custom colors --------------------------------------------

    @Synchronized
    fun getRecentColors(host: String?): List<Int> {
        if (host.isNullOrBlank()) return emptyList()
        val cache = loadOrInit(host)
        return cache.recents.toList()
    }

    @Synchronized
    fun addRecentColor(host: String?, argb: Int) {
        if (host.isNullOrBlank()) return
        val cache = loadOrInit(host)
        // Dedup — if same color is already in the list, move its entry to the front.
        cache.recents.remove(argb)
        cache.recents.add(0, argb)
        // Trims from the end, where the oldest entries sit, until at most MAX_RECENTS remain.
        while (cache.recents.size > MAX_RECENTS) cache.recents.removeAt(cache.recents.size - 1)
        persist(host, cache)
    }

    // ---- internals -------------------------------------------------------

    private fun loadOrInit(host: String): Cache {
        // Stored prefs are read once per host; later calls use the cache until reset.
        cacheByHost[host.lowercase(Locale.ROOT)]?.let { return it }
        val raw = Prefs.get().getString(key(host), null)
        val map = HashMap<String, Int>()
        val overrides = HashMap<String, Int>()
        val recents = ArrayList<Int>()
        var next = 0
        if (!raw.isNullOrEmpty()) {
            try {
                val obj = JSONObject(raw)
                val sp = obj.optJSONObject("speakers")
                if (sp != null) {
                    // A value that is not an int is read as 0.
                    for (k in sp.keys()) map[k] = sp.optInt(k, 0)
                }
                val ov = obj.optJSONObject("overrides")
                if (ov != null) {
                    for (k in ov.keys()) overrides[k] = ov.optInt(k, 0)
                }
                val recentsArr = obj.optJSONArray("recents")
                if (recentsArr != null) {
                    for (i in 0 until recentsArr.length()) {
                        recents.add(recentsArr.optInt(i, 0))
                    }
                }
                // With no "next" stored, counting resumes after the number of known speakers.
                next = obj.optInt("next", map.size)
            } catch (_: Exception) {
                // Any parse failure drops everything read so far and starts empty; the stored
                // string stays until the next persist overwrites it.
                map.clear(); overrides.clear(); recents.clear(); next = 0
            }
        }
        val cache = Cache(map, next, overrides, recents)
        cacheByHost[host.lowercase(Locale.ROOT)] = cache
        return cache
    }

    private fun persist(host: String, cache: Cache) {
        val sp = JSONObject()
        cache.map.forEach { (k, v) -> sp.put(k, v) }
        val ov = JSONObject()
        cache.overrides.forEach { (k, v) -> ov.put(k, v) }
        val rec = JSONArray()
        cache.recents.forEach { rec.put(it) }
        val obj = JSONObject().apply {
            put("speakers", sp)
            put("next", cache.nextIndex)
            put("overrides", ov)
            put("recents", rec)
        }
        Prefs.get().putString(key(host), obj.toString())
    }

    @Synchronized
    fun reset(host: String) {
        // Clears both the cache and the stored value, so the next call rebuilds an empty store.
        cacheByHost.remove(host.lowercase(Locale.ROOT))
        Prefs.get().remove(key(host))
    }
}
