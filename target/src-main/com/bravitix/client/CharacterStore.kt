package com.bravitix.client

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps all characters as one JSON array string under "characters".
 */
object CharacterStore {
    private const val LEGACY_PREFS = "ck_prefs"
    private const val SECURE_PREFS = "ck_prefs_secure"
    private const val KEY = "characters"
    private const val TAG = "CharacterStore"

    @Volatile private var cachedSecure: SharedPreferences? = null
    @Volatile private var encryptionDisabled = false

    /**
     * Returns the encrypted store, falling back to plain SharedPreferences if it cannot
     * be created. Never throws.
     */
    private fun secureOrFallback(ctx: Context): SharedPreferences =
        if (encryptionDisabled) ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        else cachedSecure ?: synchronized(this) {
            // Checked again inside the lock so concurrent callers build the encrypted store once.
            // The store is cached only on success.
            cachedSecure ?: try {
                val masterKey = MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    ctx,
                    SECURE_PREFS,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                ).also { cachedSecure = it }
            } catch (t: Throwable) {
                // Catch Throwable, not just Exception, so any init failure falls back
                // to plaintext.
                android.util.Log.e(TAG,
                    "EncryptedSharedPreferences init failed; using plaintext fallback", t)
                // Stays true for the process lifetime. From then on, every read and write uses the
                // legacy file, and migration is skipped because source and target would be the
                // same file.
                encryptionDisabled = true
                ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
            }
        }

    fun load(ctx: Context): MutableList<Character> {
        val secure = secureOrFallback(ctx)
        var raw = secure.getString(KEY, null)
        // One-time migration from the legacy plaintext prefs file. Skipped if encryption
        // is disabled.
        if ((raw.isNullOrEmpty() || raw == "[]") && !encryptionDisabled) {
            val legacy = ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
            val legacyRaw = legacy.getString(KEY, null)
            if (!legacyRaw.isNullOrEmpty() && legacyRaw != "[]") {
                android.util.Log.i(TAG, "Migrating ${legacyRaw.length} bytes of character data to encrypted store")
                secure.edit().putString(KEY, legacyRaw).apply()
                legacy.edit().remove(KEY).apply()
                // Returns the migrated data directly instead of rereading, since apply() writes
                // asynchronously.
                raw = legacyRaw
            }
        }
        return try {
            val arr = JSONArray(raw ?: "[]")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // name and password are required. One entry missing either makes the whole load
                // return an empty list. host, port and mudName fall back to defaults.
                Character(
                    name     = o.getString("name"),
                    password = o.getString("password"),
                    host     = o.optString("host", "mud-host.example"),
                    port     = o.optInt("port", 8500),
                    mudName  = o.optString("mudName", "")
                )
            }.toMutableList()
        } catch (e: Exception) {
            // Corrupted JSON — return empty list and log; the stored data is left as is.
            android.util.Log.e(TAG, "Corrupted character data, returning empty list", e)
            mutableListOf()
        }
    }

    fun save(ctx: Context, characters: List<Character>) {
        val arr = JSONArray()
        characters.forEach { c ->
            arr.put(JSONObject().apply {
                put("name",     c.name)
                put("password", c.password)
                put("host",     c.host)
                put("port",     c.port)
                put("mudName",  c.mudName)
            })
        }
        // Replaces the whole stored list. Written asynchronously by apply().
        secureOrFallback(ctx).edit().putString(KEY, arr.toString()).apply()
    }
}
