package com.bravitix.client

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

import org.json.JSONObject

/**
 * ProfileSync — thin, stateless wrapper over the server's authenticated
 * client endpoints (account auth and sync slots).
 *
 * Network calls are blocking (HttpURLConnection) and MUST be invoked from a
 * background thread. This object holds no mutable state of its own.
 *
 * Wire protocol: HTTPS with Bearer-token auth; every call returns a [Resp].
 */
object ProfileSync {

    /** Web-facing register page. */
    const val REGISTER_URL = "https://sync-host.example/register.aspx"
    const val BASE = "https://sync-host.example"

    // SharedPreferences keys for the stored session.
    const val KEY_TOKEN = "websync_token"
    const val KEY_USERNAME = "websync_username"
    const val KEY_USER_ID = "websync_user_id"
    /** Setting: another server address in place of [BASE] (a local stand-in). */
    const val KEY_SERVER = "sync_server_url"

    private const val TIMEOUT_MS = 10_000

    /** [url] on the server the [KEY_SERVER] setting names, else as written. */
    fun at(url: String): String = Prefs.get().getString(KEY_SERVER, null)?.let { url.replaceFirst(BASE, it) } ?: url

    // ---- Auth ----

    fun login(username: String, password: String, deviceName: String,
              platform: String, clientVersion: String): Resp {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("deviceName", deviceName)
            .put("platform", platform)
            .put("clientVersion", clientVersion)
            .toString()
        return request(
            method = "POST",
            url = "$BASE/api/client_auth.ashx?op=login",
            token = null,
            body = body,
            contentType = "application/json"
        )
    }

    fun whoami(token: String): Resp =
        request("GET", "$BASE/api/client_auth.ashx?op=whoami", token)

    /**
     * body = "" still makes the request send a Content-Type header and a zero-length body.
     */
    fun rotate(token: String): Resp =
        request("POST", "$BASE/api/client_auth.ashx?op=rotate", token, body = "")

    fun logout(token: String): Resp =
        request("POST", "$BASE/api/client_auth.ashx?op=logout", token, body = "")

    // ---- Sync slot CRUD ----

    fun list(token: String): Resp =
        request("GET", "$BASE/api/client_sync.ashx?op=list", token)

    fun getSlot(token: String, slot: String): Resp =
        request("GET", "$BASE/api/client_sync.ashx?op=get&slot=${enc(slot)}", token)

    /** The slot's previous version, before the latest PUT overwrote it. */
    fun getSlotPrev(token: String, slot: String): Resp =
        request("GET", "$BASE/api/client_sync.ashx?op=get&slot=${enc(slot)}&prev=1", token)

    fun putSlot(token: String, slot: String, content: String): Resp =
        request(
            method = "POST",
            url = "$BASE/api/client_sync.ashx?op=put&slot=${enc(slot)}",
            token = token,
            body = content,
            contentType = "text/plain; charset=utf-8"
        )

    fun deleteSlot(token: String, slot: String): Resp =
        request("POST", "$BASE/api/client_sync.ashx?op=delete&slot=${enc(slot)}", token, body = "")

    // Lowercase hex SHA-256 of the string's UTF-8 bytes.
    fun sha256Hex(s: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex digits, for example 0x0a gives "0a", so the result is always
        // 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ---- Plugin-slot naming ----
    //
    // Slot names are [A-Za-z0-9._-], start with a letter or digit, max 64 chars —
    // so plugin file names are normalized, prefixed with "plugin." and capped.
    fun isValidSlotName(name: String): Boolean =
        Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,63}$").matches(name)

    fun slotNameForPlugin(fileName: String): String {
        var base = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // This guarantees the leading character rule, for example "_init.lua" becomes
        // "p_init.lua". The replace above has already reduced the name to ASCII [A-Za-z0-9._-].
        if (base.isEmpty() || !base[0].isLetterOrDigit()) base = "p$base"
        // "plugin." takes 7 characters, so only the first 57 of base survive. The result always
        // starts with "p", so it passes isValidSlotName.
        return ("plugin.$base").take(64)
    }

    // ---- Plugin-slot payload: relative path + source ----
    //
    // The payload carries the plugin's relative path ("p") and its body ("b")
    // verbatim; payloads that are not path-wrapped unwrap to (null, raw).
    fun wrapPluginPayload(relPath: String, body: String): String =
        JSONObject().put("p", relPath).put("b", body).toString()

    /** Returns (relPath, body). relPath is null when the payload is not
     *  path-wrapped, or its path is absolute or contains "..". */
    fun unwrapPluginPayload(raw: String): Pair<String?, String> {
        // Anything that doesn't start with "{", or fails to parse, or lacks "p"/"b", is returned
        // unchanged with a null path.
        if (raw.trimStart().startsWith("{")) {
            try {
                val j = JSONObject(raw)
                val p = j.optString("p", "")
                if (p.isNotBlank() && j.has("b")) {
                    val rel = p.replace('\\', '/')
                    // Backslashes are turned into slashes first, so "a\..\b" is rejected just like
                    // "a/../b". The check compares whole segments, so a name like "..x" is still
                    // allowed.
                    if (!rel.startsWith("/") && !rel.split("/").contains("..")) {
                        return rel to j.getString("b")
                    }
                }
            } catch (_: Exception) { /* not a wrapper — plain-text payload */ }
        }
        return null to raw
    }

    // ---- HTTP plumbing ----

    data class Resp(val httpCode: Int, val ok: Boolean, val json: JSONObject?,
                    val raw: String, val error: String?) {
        val loggedOut: Boolean
            get() = httpCode == 401

        val rateLimited: Boolean
            get() = httpCode == 429

        val tooLarge: Boolean
            get() = httpCode == 413
    }

    /**
     * This is form encoding, so a space becomes "+" and "/" becomes "%2F".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Single request path for every endpoint.
     */
    private fun request(method: String, url: String, token: String?,
                        body: String? = null, contentType: String? = null): Resp {
        return try {
            val conn = URL(at(url)).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // A 3xx is returned as-is, so it ends up not ok with "Server error (HTTP 3xx)". The
            // Authorization and X-CK-Token headers are therefore never sent to a redirect target.
            conn.instanceFollowRedirects = false
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("X-CK-Token", token)
            }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType ?: "text/plain; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val code = conn.responseCode
            // errorStream can be null, for example when there is no body. The null case becomes an
            // empty raw string just below.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.use { s -> s.readBytes().toString(Charsets.UTF_8) } ?: ""
            val j = try { JSONObject(raw) } catch (_: Throwable) { null }
            // A 2xx response only fails when its JSON body carries "ok": false. A missing "ok"
            // field or a non-JSON body counts as success, so a 200 with plain text gives ok = true
            // and json = null.
            val ok = code in 200..299 && (j?.optBoolean("ok", true) ?: true)
            // An "error" string from the server always wins over the generic per-status messages
            // below, even for 401/429/413.
            val err = if (ok) null else if (j != null && j.has("error")) j.optString("error") else when (code) {
                401 -> "Session expired — please log in again."
                429 -> "Too many requests — wait a moment and try again."
                413 -> "Data too large (2 MB limit per slot)."
                403 -> "Request blocked."
                else -> "Server error (HTTP $code)."
            }
            Resp(code, ok, j, raw, err)
        } catch (e: IOException) {
            // httpCode 0 means no HTTP status was received, which keeps it apart from every real
            // status code.
            Resp(0, false, null, "", "Network error: ${e.message}")
        } catch (e: Throwable) {
            Resp(0, false, null, "", "Unexpected error: ${e.message}")
        }
    }
}
