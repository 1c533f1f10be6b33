// STAND-IN for the artwork server (https://artwork.example), which is not part of this project: a
// small HTTP server on localhost (the JDK's com.sun.net.httpserver) serving the files it holds under
// /custom_client_beta/ and, at /custom_client_beta/assets/artwork-pack-v1.json, the manifest
// ArtworkPackStore reads, built from those files (sha256, size, content type, revision). Files can
// be replaced while it runs, which gives a new revision. By hand: main(port folder) serves every
// image (webp, png, jpg) under folder as assets/<relative path> and prints the revision.
package com.bravitix.stub

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val folder = File(args.getOrElse(1) { "src/main/assets/visual" })
    val files = folder.walkTopDown().filter { it.isFile && it.extension in setOf("webp", "png", "jpg", "jpeg") }.associate { "assets/" + it.relativeTo(folder).invariantSeparatorsPath to it.readBytes() }
    val server = ArtworkServerStub(files)
    val port = server.start(args.firstOrNull()?.toInt() ?: 8090)
    println("Artwork server stand-in listening on http://localhost:$port (revision ${server.revision})")
    Thread.currentThread().join()
}

class ArtworkServerStub(files: Map<String, ByteArray> = emptyMap()) {
    private val files = ConcurrentHashMap(files)
    private var server: HttpServer? = null

    /** Adds or replaces the file at [path] (for example "assets/visual/terrain.webp"). */
    fun put(path: String, bytes: ByteArray) { files[path] = bytes }

    /** The revision of the manifest as it would be served now. */
    val revision: String get() = manifest().getString("revision")

    /** Listens on localhost; [port] 0 takes a free one. Returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50)
        s.createContext("/") { ex ->
            try {
                val path = ex.requestURI.path.removePrefix(PREFIX)
                val body = when {
                    !ex.requestURI.path.startsWith(PREFIX) -> null
                    path == MANIFEST -> manifest().toString().toByteArray()
                    else -> files[path]
                }
                if (body == null) ex.sendResponseHeaders(404, -1) else {
                    ex.responseHeaders.add("Content-Type", if (path == MANIFEST) "application/json" else mime(path))
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.write(body)
                }
            } finally { ex.close() }
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() { server?.stop(0) }

    private fun manifest(): JSONObject {
        val entries = files.entries.sortedBy { it.key }.map { (path, bytes) -> Triple(path, sha256(bytes), bytes.size.toLong()) }
        // The revision is the SHA-256 of the entries sorted by path, each as [url,path,sha,size,mime].
        val canonical = entries.joinToString(",", "[", "]") { (path, sha, size) -> """["$path","$path","$sha",$size,"${mime(path)}"]""" }
        val list = JSONArray()
        entries.forEach { (path, sha, size) ->
            list.put(JSONObject().put("url", path).put("path", path).put("sha256", sha).put("size", size).put("contentType", mime(path)))
        }
        return JSONObject().put("schemaVersion", 1).put("id", "bravitix-artwork").put("baseUrl", BASE)
            .put("revision", sha256(canonical.toByteArray())).put("totalFiles", entries.size)
            .put("totalBytes", entries.sumOf { it.third }).put("files", list)
    }

    private companion object {
        const val PREFIX = "/custom_client_beta/"
        const val MANIFEST = "assets/artwork-pack-v1.json"
        /** The address the files are known by (the manifest's baseUrl); the stand-in only serves them. */
        const val BASE = "https://artwork.example/custom_client_beta/"

        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun mime(path: String) = when (path.substringAfterLast('.')) {
            "webp" -> "image/webp"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "json" -> "application/json"
            else -> "application/octet-stream"
        }
    }
}
