// STAND-IN for the update server and the sign-in/sync server, which are not part of this project:
// one small HTTP server on localhost (the JDK's com.sun.net.httpserver) answering what AppUpdater
// and ProfileSync request. Update: `.../version.json` ({"buildNumber": N}) and `.../client-2d.apk`
// (the bytes given). Account: `/api/client_auth.ashx` (login, whoami, rotate, logout; Bearer tokens
// of 64 hex characters) and `/api/client_sync.ashx` (list, get [prev=1], put, delete), users, tokens
// and slots kept in memory; `/register.aspx` adds a user. By hand: main(port build apkFile [name:password ...]).
package com.bravitix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val accounts = args.drop(3).map { it.split(':', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
    val apk = args.getOrNull(2)?.let { File(it) }?.takeIf { it.isFile }?.readBytes()
    val port = HttpServerStub(accounts, args.getOrNull(1)?.toInt() ?: 0, apk).start(args.firstOrNull()?.toInt() ?: 8080)
    println("HTTP stand-in (update, sign-in, sync) listening on http://localhost:$port")
    Thread.currentThread().join()
}

class HttpServerStub(accounts: Map<String, String> = emptyMap(), @Volatile var buildNumber: Int = 0, @Volatile var apk: ByteArray? = null) {
    private class Slot(val content: String, val prev: String?, val updated: Long)
    private class User(val id: Int, val name: String, val password: String) {
        val slots = ConcurrentHashMap<String, Slot>()
    }

    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    init { accounts.forEach { (name, password) -> addUser(name, password) } }

    /** Listens on localhost; [port] 0 takes a free one. Returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() { server?.stop(0) }

    private fun addUser(name: String, password: String): Boolean =
        users.putIfAbsent(name.lowercase(), User(users.size + 1, name, password)) == null

    private fun newToken(user: User): String {
        val t = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[t] = user
        return t
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            path.endsWith("/version.json") -> send(ex, 200, JSONObject().put("buildNumber", buildNumber))
            path.endsWith(".apk") -> apk?.let { send(ex, 200, it, "application/vnd.android.package-archive") }
                ?: send(ex, 404, fail("No update file."))
            path == "/register.aspx" -> register(ex, query(body))
            path == "/api/client_auth.ashx" -> auth(ex, q["op"], body)
            path == "/api/client_sync.ashx" -> sync(ex, q["op"], q["slot"].orEmpty(), q["prev"] == "1", body)
            else -> send(ex, 404, fail("Not found."))
        }
    }

    private fun auth(ex: HttpExchange, op: String?, body: String) {
        if (op == "login") {
            val j = runCatching { JSONObject(body) }.getOrNull()
            val user = users[j?.optString("username").orEmpty().lowercase()]
            return if (user == null || user.password != j?.optString("password")) send(ex, 401, fail("Wrong username or password."))
            else send(ex, 200, whoami(user).put("token", newToken(user)))
        }
        val token = token(ex)
        val user = tokens[token] ?: return send(ex, 401, JSONObject().put("ok", false))
        when (op) {
            "whoami" -> send(ex, 200, whoami(user))
            "rotate" -> { tokens.remove(token); send(ex, 200, JSONObject().put("ok", true).put("token", newToken(user))) }
            "logout" -> { tokens.remove(token); send(ex, 200, JSONObject().put("ok", true)) }
            else -> send(ex, 400, fail("Unknown op."))
        }
    }

    private fun sync(ex: HttpExchange, op: String?, slot: String, prev: Boolean, body: String) {
        val user = tokens[token(ex)] ?: return send(ex, 401, JSONObject().put("ok", false))
        if (op != "list" && !Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,63}$").matches(slot)) return send(ex, 400, fail("Bad slot name."))
        when (op) {
            "list" -> send(ex, 200, JSONObject().put("ok", true).put("slots", JSONArray(user.slots.entries.sortedBy { it.key }.map { (name, s) ->
                JSONObject().put("slot", name).put("size", s.content.toByteArray().size).put("sha256", sha256(s.content)).put("updated", s.updated)
            })))
            "get" -> {
                val s = user.slots[slot] ?: return send(ex, 404, fail("No such slot."))
                val content = (if (prev) s.prev else s.content) ?: return send(ex, 404, fail("No previous version."))
                send(ex, 200, JSONObject().put("ok", true).put("slot", slot).put("content", content))
            }
            "put" -> {
                if (body.toByteArray().size > 2 * 1024 * 1024) return send(ex, 413, JSONObject().put("ok", false))
                user.slots[slot] = Slot(body, user.slots[slot]?.content, System.currentTimeMillis())
                send(ex, 200, JSONObject().put("ok", true).put("sha256", sha256(body)))
            }
            "delete" -> if (user.slots.remove(slot) != null) send(ex, 200, JSONObject().put("ok", true)) else send(ex, 404, fail("No such slot."))
            else -> send(ex, 400, fail("Unknown op."))
        }
    }

    private fun register(ex: HttpExchange, form: Map<String, String>) {
        val name = form["username"].orEmpty().trim()
        val password = form["password"].orEmpty()
        val note = when {
            ex.requestMethod != "POST" -> ""
            name.isEmpty() || password.isEmpty() -> "<p>Enter a username and a password.</p>"
            addUser(name, password) -> "<p>Account $name created. Sign in from the app.</p>"
            else -> "<p>That name is taken.</p>"
        }
        val page = "<html><body><h1>Register</h1>$note<form method=\"post\">Username <input name=\"username\"> " +
            "Password <input name=\"password\" type=\"password\"> <button>Register</button></form></body></html>"
        send(ex, 200, page.toByteArray(), "text/html; charset=utf-8")
    }

    private fun whoami(user: User) = JSONObject().put("ok", true).put("username", user.name).put("userId", user.id)

    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun token(ex: HttpExchange): String =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ex.requestHeaders.getFirst("X-CK-Token").orEmpty()

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) =
        send(ex, code, json.toString().toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
