/*
 * Keeps the web sync login token, reading and writing it through an encrypted preferences file
 * when that file can be opened and through the ordinary private preferences file otherwise. Each
 * token read or write goes through secureOrFallback, which builds the encrypted store once under a
 * lock and caches it. The username and user id live in Prefs under ProfileSync keys, and clear
 * resets all three. rotateOnLaunch checks the token with ProfileSync.whoami and then swaps it for
 * a rotated one.
 */
package com.bravitix.client

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * Web sync login state. The token is kept in EncryptedSharedPreferences
 * when the Keystore is usable, otherwise in the plaintext legacy prefs file.
 */
object WebSyncAuth {

    private const val TAG = "WebSync"

    private const val KEY_TOKEN = "websync_token"
    private const val SECURE_PREFS = "ck_prefs_secure"
    private const val LEGACY_PREFS = "ck_prefs"

    /**
     * Both fields are volatile so the unlocked checks before the synchronized block see values
     * written by another thread.
     */
    @Volatile private var cachedSecure: SharedPreferences? = null
    @Volatile private var encryptionDisabled: Boolean = false

    private fun secureOrFallback(ctx: Context): SharedPreferences {
        if (encryptionDisabled) return ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        cachedSecure?.let { return it }
        synchronized(this) {
            // The second check inside the lock stops two threads that both passed the first check
            // from building the store twice.
            cachedSecure?.let { return it }
            return try {
                val masterKey = MasterKey.Builder(ctx)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val sp = EncryptedSharedPreferences.create(
                    ctx, SECURE_PREFS, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                cachedSecure = sp
                sp
            } catch (t: Throwable) {
                Log.e(TAG, "EncryptedSharedPreferences init failed; plaintext fallback", t)
                // Nothing in this object resets the flag, so for the rest of the process tokens go
                // to the plain file and any token already in the encrypted file is not read.
                encryptionDisabled = true
                ctx.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
            }
        }
    }
    /**
     * A stored blank string counts as no token, so isLoggedIn is false for it.
     */
    fun token(ctx: Context): String? =
        secureOrFallback(ctx).getString(KEY_TOKEN, null)?.ifBlank { null }

    fun setToken(ctx: Context, token: String?) {
        val prefs = secureOrFallback(ctx)
        prefs.edit().apply {
            // A null or blank token removes the key instead of storing it, matching the blank
            // check in token.
            if (token.isNullOrBlank()) remove(KEY_TOKEN) else putString(KEY_TOKEN, token)
        }.apply()
    }

    var username: String?
        get() = Prefs.get().getString(ProfileSync.KEY_USERNAME, null)
        set(v) = Prefs.get().putString(ProfileSync.KEY_USERNAME, v)

    fun isLoggedIn(ctx: Context): Boolean = token(ctx) != null

    fun clear(ctx: Context) {
        setToken(ctx, null)
        username = null
        Prefs.get().putString(ProfileSync.KEY_USER_ID, null)
    }

    fun deviceName(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(128)

    fun clientVersion(ctx: Context): String = try {
        val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        pkg.versionName ?: "?"
    } catch (_: Throwable) { "?" }

    /**
     * Validates the stored token; clears local state if the server reports
     * it logged out, otherwise rotates it and stores the new 64-char token.
     */
    fun rotateOnLaunch(ctx: Context) {
        val t = token(ctx) ?: return
        val whoami = ProfileSync.whoami(t)
        if (whoami.loggedOut) {
            Log.i(TAG, "stored token revoked/expired — clearing")
            clear(ctx)
            return
        }
        if (!whoami.ok) return
        val rot = ProfileSync.rotate(t)
        // optString gives an empty string for a missing key, which fails the 64-length check, so
        // newToken becomes null.
        val newToken = rot.json?.optString("token")?.takeIf { it.length == 64 }
        if (rot.ok && newToken != null) {
            setToken(ctx, newToken)
            Log.i(TAG, "token rotated on launch")
        } else if (rot.loggedOut) {
            clear(ctx)
        }
    }
}
