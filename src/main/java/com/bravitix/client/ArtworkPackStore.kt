/*
 * Downloads the assets listed in a signed-by-hash manifest into app-private storage and checks
 * each one by SHA-256. It then serves the checked files to a WebView in place of network requests.
 * Callers use get, status, action and intercept. action checks the expected revision, bumps a
 * generation token through stop, and queues work on one background thread. That work fetches and
 * checks the manifest, recounts what is already on disk, then downloads missing files one at a
 * time. Counters, the stamp cache and phase are guarded by lock, and queued jobs compare their
 * token with generation so a newer action abandons older work.
 */
package com.bravitix.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.system.Os
import android.system.OsConstants
import android.webkit.WebResourceResponse
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Built only through get, which keeps one instance per process.
 */
class ArtworkPackStore private constructor(context: Context) {
    /**
     * One manifest file; on disk it is stored as objects/<sha>, so entries that share a hash share
     * one stored file.
     */
    data class Entry(
        val url: String,
        val path: String,
        val sha: String,
        val size: Long,
        val mime: String,
    )

    /**
     * raw keeps the exact manifest text that was parsed and saved.
     */
    data class Manifest(
        val revision: String,
        val files: List<Entry>,
        val total: Long,
        val raw: String,
    ) {
        /**
         * Keys are absolute URLs, for example "assets/a.png" becomes BASE + "assets/a.png", which
         * is the form intercept looks up.
         */
        val byUrl = files.associateBy { "$BASE${it.url}" }
    }

    /**
     * Identity of a file when its hash last matched; a change in size, mtime, inode or ctime means
     * verifiedFile must hash the file again.
     */
    private data class Stamp(val size: Long, val modified: Long, val inode: Long, val changed: Long)

    /**
     * Thrown by ensure when a job's token is stale; action's job swallows it so abandoned work
     * changes no state.
     */
    private class Stopped : IOException()

    /**
     * action turns this into the "paused" phase with this message as the error.
     */
    private class WifiRequired : IOException("Paused: connect to Wi-Fi, then resume the download.")

    private val app = context.applicationContext
    /**
     * noBackupFilesDir keeps the pack out of automatic backup.
     */
    private val root = File(app.noBackupFilesDir, "artwork-pack-v1")
    private val objects = File(root, "objects")
    private val prefs = app.getSharedPreferences("artwork_pack", Context.MODE_PRIVATE)
    /**
     * A single thread runs jobs strictly in submission order, so a remove, check or download never
     * overlaps another job.
     */
    private val worker = Executors.newSingleThreadExecutor {
        Thread(it, "ArtworkPack").apply { isDaemon = true }
    }
    private val lock = Any()
    /**
     * Revision most recently requested; lets action ignore a repeat request while that revision is
     * already downloading.
     */
    @Volatile private var targetRevision = ""
    /**
     * Restores "paused" when the last run ended with the interrupted flag set; init may later
     * promote "idle" to "complete" or "ready".
     */
    @Volatile private var phase =
        if (prefs.getBoolean("interrupted", false)) "paused" else "idle"
    @Volatile private var error = ""
    @Volatile private var wifiOnly = prefs.getBoolean("wifiOnly", true)
    /**
     * Hash to Stamp of the last successful hash check, so an unchanged file is not rehashed.
     */
    private val verified = HashMap<String, Stamp>()
    /**
     * URLs already included in completedFiles and completedBytes; prevents double counting when
     * several entries share one hash.
     */
    private val countedUrls = HashSet<String>()
    /**
     * Hashes whose stored file failed a check; recount skips them even when the size matches,
     * until they are verified or downloaded again.
     */
    private val invalidHashes = HashSet<String>()
    @Volatile private var manifest: Manifest? = null
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * Incremented by stop; each job keeps the value it got as its token.
     */
    @Volatile private var generation = 0L
    /**
     * Bytes streamed so far for the file in flight; status adds it to completedBytes for
     * downloadedBytes.
     */
    @Volatile private var partialBytes = 0L
    /**
     * These counters are changed under lock, and status reads them together under the same lock.
     */
    private var completedBytes = 0L
    private var completedFiles = 0
    private var localHits = 0L
    private var storedBytes = 0L

    companion object {
        const val BASE = "https://artwork.example/custom_client_beta/"
        const val MANIFEST = "${BASE}assets/artwork-pack-v1.json"
        /** Setting: another server address in place of https://artwork.example (a local stand-in). */
        const val KEY_SERVER = "artwork_server_url"
        private val SHA = Regex("[a-f0-9]{64}")
        @Volatile private var instance: ArtworkPackStore? = null
        /**
         * Double-checked locking; storing the application context means the instance never holds
         * an Activity.
         */
        fun get(context: Context): ArtworkPackStore = instance ?: synchronized(this) {
            instance ?: ArtworkPackStore(context.applicationContext).also { instance = it }
        }

        /**
         * matches needs the whole string to be 64 lowercase hex digits.
         */
        internal fun validRevision(value: String) = value.matches(SHA)
        /**
         * The path must sit under assets/ with no empty, "." or ".." segment. The url must be
         * relative, with no authority or fragment and a raw path equal to path, plus at most a
         * restricted query. The extension fixes the required MIME type, and JSON is only allowed
         * under two folders. For example "assets/x.png?v=2" with path "assets/x.png" and
         * "image/png" passes, while "assets//x.png" fails.
         */
        internal fun validAsset(url: String, path: String, mime: String): Boolean {
            if (!path.startsWith("assets/") || !path.matches(Regex("[A-Za-z0-9_./-]+"))) return false
            if (path.split('/').any { it.isEmpty() || it == "." || it == ".." }) return false
            val uri = try { URI(url) } catch (_: Throwable) { return false }
            if (uri.isAbsolute || uri.rawAuthority != null || uri.rawFragment != null) return false
            if (uri.rawPath != path || uri.rawQuery?.matches(Regex("[A-Za-z0-9._~%=&+-]*")) == false) return false
            return when {
                path.endsWith(".webp") -> mime == "image/webp"
                path.endsWith(".png") -> mime == "image/png"
                path.endsWith(".jpg") || path.endsWith(".jpeg") -> mime == "image/jpeg"
                path.endsWith(".json") && (path.startsWith("assets/prepared-crops/") || path.startsWith("assets/world-data/")) -> mime == "application/json"
                else -> false
            }
        }
        /**
         * Checks, in order: the size, the fixed header fields, the revision format, the file
         * count, each entry, the recomputed revision and the byte total. Any failure throws
         * IllegalArgumentException or JSONException.
         */
        internal fun parse(raw: String): Manifest {
            // The limit is measured on the UTF-8 bytes, not on the character count.
            require(raw.toByteArray().size <= 4 * 1024 * 1024) { "Artwork manifest is too large." }
            val root = JSONObject(raw)
            require(root.getInt("schemaVersion") == 1 &&
                root.getString("id") == "bravitix-artwork" && root.getString("baseUrl") == BASE) {
                "Unsupported artwork manifest."
            }
            val claimed = root.getString("revision")
            require(validRevision(claimed)) { "Invalid artwork revision." }
            val array = root.getJSONArray("files")
            // Between 1 and 5000 entries, and totalFiles must equal the actual array length.
            require(array.length() in 1..5000 && root.getInt("totalFiles") == array.length()) {
                "Invalid artwork file count."
            }
            val urls = HashSet<String>()
            val shaSizes = HashMap<String, Long>()
            val files = (0 until array.length()).map {
                val item = array.getJSONObject(it)
                val entry = Entry(item.getString("url"), item.getString("path"),
                    item.getString("sha256"), item.getLong("size"), item.getString("contentType"))
                // urls.add returns false on a repeated URL, which rejects the entry; sizes must be
                // from 1 byte to 128 MiB.
                require(validAsset(entry.url, entry.path, entry.mime) && validRevision(entry.sha) &&
                    entry.size in 1..128L * 1024 * 1024 && urls.add(entry.url)) { "Invalid artwork entry." }
                // One hash may appear under several URLs, but always with the same size, because
                // they map to one stored file.
                require(shaSizes.putIfAbsent(entry.sha, entry.size).let { it == null || it == entry.size }) {
                    "Conflicting artwork hashes."
                }
                entry
            }
            // The revision is the SHA-256 of the sorted, canonically serialized entry list.
            val canonical = files.sortedBy { it.path }
                .joinToString(",", "[", "]") {
                    """["${it.url}","${it.path}","${it.sha}",${it.size},"${it.mime}"]"""
                }
            // Sorting by path first means entry order in the JSON does not change the digest, so
            // the claimed revision binds the whole entry list.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(canonical.toByteArray()).joinToString("") { "%02x".format(it) }
            require(digest == claimed) { "Artwork manifest verification failed." }
            // For example, entries of 10, 20 and 30 bytes require totalBytes to be 60; the sum is
            // also capped at 4 GiB.
            val total = files.sumOf { it.size }
            require(total == root.getLong("totalBytes") && total <= 4L * 1024 * 1024 * 1024) {
                "Invalid artwork size."
            }
            return Manifest(claimed, files, total, raw)
        }
    }

    /**
     * Runs on the worker so construction returns at once. The generation == 0L guards let any
     * action that has already called stop keep its error and phase.
     */
    init {
        worker.execute {
            try {
                objects.mkdirs()
                // Partial downloads from an earlier process are never resumed; they are discarded.
                root.listFiles()?.filter { it.name.endsWith(".part") }?.forEach { it.delete() }
                val stored = File(root, "manifest.json")
                if (stored.isFile) manifest = try {
                    require(stored.length() <= 4L * 1024 * 1024) { "Saved artwork manifest is too large." }
                    parse(stored.readText())
                } catch (_: Throwable) {
                    synchronized(lock) {
                        if (generation == 0L) error = "Saved artwork catalog could not be read. Check for updates or download it again."
                    }
                    null
                }
                recount(manifest)
                synchronized(lock) {
                    val stored = manifest
                    // Only "idle" is promoted, so a restored "paused" phase stays visible after
                    // restart.
                    if (generation == 0L && phase == "idle" && stored != null) {
                        phase = if (completedFiles == stored.files.size) "complete" else "ready"
                    }
                }
            } catch (_: Throwable) {
                synchronized(lock) {
                    if (generation == 0L) error = "Saved artwork could not be read. Check for updates or download it again."
                }
            }
        }
    }

    /**
     * Built under lock so all counters come from one consistent moment; "version" and "revision"
     * both report the loaded manifest revision.
     */
    fun status(): JSONObject = synchronized(lock) {
        JSONObject()
            .put("supported", true)
            .put("phase", phase)
            .put("version", manifest?.revision ?: JSONObject.NULL)
            .put("revision", manifest?.revision ?: JSONObject.NULL)
            .put("totalBytes", manifest?.total ?: 0L)
            .put("completedBytes", completedBytes)
            .put("downloadedBytes", completedBytes + partialBytes)
            .put("storedBytes", storedBytes)
            .put("localHits", localHits)
            .put("totalFiles", manifest?.files?.size ?: 0)
            .put("completedFiles", completedFiles)
            .put("wifiOnly", wifiOnly)
            .put("canWifiOnly", true)
            .put("error", error)
    }

    /**
     * "preferences", "cancel", "pause" and "remove" need no revision; the other three need a valid
     * expected revision and queue work. Every path returns status at once, before any queued work
     * runs.
     */
    fun action(action: String, opts: JSONObject, expected: String): JSONObject {
        when (action) {
            "preferences" -> {
                if (opts.has("wifiOnly")) {
                    wifiOnly = opts.optBoolean("wifiOnly", true)
                    prefs.edit().putBoolean("wifiOnly", wifiOnly).apply()
                    // Turning Wi-Fi-only on while on another network pauses at once, without
                    // waiting for the download loop's next check.
                    if (phase == "downloading" && !networkAllowed()) stop("paused", true)
                }
                return status()
            }
            "cancel" -> { stop(if (manifest == null) "idle" else "ready", false); return status() }
            "pause" -> { stop("paused", true); return status() }
            "remove" -> {
                // The stop token is captured now; the deletion runs on the worker after any job
                // queued earlier.
                val token = stop("checking", false)
                worker.execute {
                    // A newer action since this one makes the removal a no-op.
                    if (token != generation) return@execute
                    try {
                        // Deletes each file, then each directory after its contents, ending with
                        // root itself.
                        if (root.exists()) Files.walkFileTree(root.toPath(), object : SimpleFileVisitor<Path>() {
                            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                                file.toFile().delete(); return FileVisitResult.CONTINUE
                            }
                            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                                dir.toFile().delete(); return FileVisitResult.CONTINUE
                            }
                        })
                        synchronized(lock) {
                            verified.clear(); countedUrls.clear(); invalidHashes.clear(); manifest = null
                            if (token == generation) targetRevision = ""
                            completedBytes = 0L; completedFiles = 0; storedBytes = 0L
                        }
                        setState(token, "idle")
                    } catch (error: Throwable) { fail(error, token) }
                }
                return status()
            }
            "check", "resume", "start" -> Unit
            else -> return status().put("error", "Unknown artwork action.")
        }
        // The remaining actions are tied to one manifest revision named by the caller.
        if (!validRevision(expected)) return status().put("error", "Reload the interface before managing artwork.")
        // A repeated start or resume for the revision already downloading does not restart it.
        if (targetRevision == expected && phase == "downloading") return status()
        // A check for the revision already loaded needs no network.
        if (action == "check" && manifest?.revision == expected) return status()
        // Only resume and start set the interrupted flag, so a process killed mid-download comes
        // back "paused"; download clears the flag when it finishes.
        val token = stop("checking", action != "check")
        targetRevision = expected
        worker.execute {
            try {
                // With activateOnly and nothing loaded, the check settles to "idle" without
                // fetching anything.
                if (action == "check" && opts.optBoolean("activateOnly", false) && manifest == null) {
                    ensure(token)
                    setState(token, "idle")
                    return@execute
                }
                val checked = obtainManifest(expected, token)
                // ensure under lock stops a stale job from installing its manifest after a newer
                // action.
                synchronized(lock) { ensure(token); manifest = checked }
                recount(checked, token)
                ensure(token)
                // A check ends at "complete" or "ready"; resume and start go on to download.
                if (action == "check") setState(token, if (completedFiles == checked.files.size) "complete" else "ready")
                else download(checked, token)
            } catch (_: Stopped) {
            } catch (pause: WifiRequired) {
                setState(token, "paused", pause.message ?: "Wi-Fi required.")
            } catch (error: Exception) { fail(error, token) }
        }
        return status()
    }

    // Bumping the generation invalidates every job started with an older token.
    private fun stop(next: String, interrupted: Boolean): Long {
        // The bump, reset and phase change happen together under lock, so status never sees half
        // of them.
        val token = synchronized(lock) {
            generation++; partialBytes = 0L; error = ""; phase = next; generation
        }
        // Disconnecting on a separate thread keeps the caller from blocking; a read blocked on the
        // worker then fails, and fail ignores it because the token is stale.
        connection?.let { active -> Thread({ try { active.disconnect() } catch (_: Throwable) {} }, "ArtworkCancel").start() }
        prefs.edit().putBoolean("interrupted", interrupted).apply()
        return token
    }

    /**
     * Called between steps so abandoned jobs stop at the next checkpoint.
     */
    private fun ensure(token: Long) { if (token != generation) throw Stopped() }

    /**
     * Stale tokens are ignored; leaving "downloading" clears partialBytes.
     */
    private fun setState(token: Long, next: String, message: String = "") {
        synchronized(lock) {
            if (token != generation) return
            phase = next; error = message; if (next != "downloading") partialBytes = 0L
        }
    }

    /**
     * Error text is cut to 180 characters; the fixed text is used only when the exception has no
     * message.
     */
    private fun fail(error: Throwable, token: Long) {
        setState(token, "error", error.message?.take(180) ?: "Artwork download failed. Resume to retry.")
    }

    /**
     * The connection is published before the response is read so stop can abort it. Redirects are
     * refused, so only a direct 200 succeeds. Identity encoding keeps Content-Length comparable
     * with entry sizes.
     */
    private fun open(url: String, token: Long): HttpURLConnection {
        ensure(token)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept-Encoding", "identity")
        connection.setRequestProperty("Cache-Control", "no-cache")
        this.connection = connection
        try {
            ensure(token)
            if (connection.responseCode != 200) {
                throw IOException("Artwork download returned HTTP ${connection.responseCode}. Resume to retry.")
            }
            return connection
        } catch (error: Exception) {
            connection.disconnect()
            if (this.connection == connection) this.connection = null
            throw error
        }
    }

    /**
     * When a server address is saved under KEY_SERVER, it replaces the first occurrence of the
     * default origin in url; otherwise url is used unchanged.
     */
    private fun at(url: String): String =
        Prefs.get().getString(KEY_SERVER, null)?.let { url.replaceFirst("https://artwork.example", it) } ?: url

    /**
     * A loaded manifest with the expected revision is reused. Otherwise up to 4 MiB is downloaded
     * with a token check per chunk, parsed, and required to match expected. It is then saved
     * through a synced temporary file and a rename, so manifest.json is either the old copy or the
     * whole new one.
     */
    private fun obtainManifest(expected: String, token: Long): Manifest {
        manifest?.takeIf { it.revision == expected }?.let { return it }
        val item = open(at(MANIFEST), token)
        try {
            val bytes = item.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val data = ByteArray(32_768)
                while (true) {
                    ensure(token)
                    val read = input.read(data)
                    if (read < 0) break
                    // The check runs before the write, so the buffer never grows past the limit.
                    if (output.size() + read > 4 * 1024 * 1024) throw IOException("Artwork manifest is too large.")
                    output.write(data, 0, read)
                }
                output.toByteArray()
            }
            val next = parse(String(bytes))
            require(next.revision == expected) { "Artwork has changed. Reload the interface, then check again." }
            ensure(token)
            root.mkdirs()
            val temporary = File(root, "manifest.part")
            FileOutputStream(temporary).use { it.write(bytes); it.fd.sync() }
            ensure(token)
            if (!temporary.renameTo(File(root, "manifest.json"))) throw IOException("Could not save artwork manifest.")
            return next
        } finally {
            item.disconnect()
            if (connection == item) connection = null
        }
    }

    /**
     * Streams in 64 KiB chunks and returns lowercase hex, the same form as Entry.sha.
     */
    private fun digest(file: File): String {
        val hash = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val data = ByteArray(65_536)
            while (true) { val read = input.read(data); if (read < 0) break; hash.update(data, 0, read) }
        }
        return hash.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * lstat does not follow symlinks, so a link is not a regular file and gives null; any stat
     * failure also gives null, which callers treat as invalid.
     */
    private fun fileStamp(file: File): Stamp? = try {
        val stat = Os.lstat(file.path)
        if (!OsConstants.S_ISREG(stat.st_mode)) null
        else Stamp(stat.st_size, file.lastModified(), stat.st_ino, stat.st_ctime)
    } catch (_: Throwable) { null }

    /**
     * Fast path: if the current stamp equals the cached one, no hashing is done. Otherwise the
     * file is hashed and stamped again, so a file that changed while it was being read is
     * rejected.
     */
    private fun verifiedFile(entry: Entry): File? {
        val file = File(objects, entry.sha)
        // Any failed check invalidates the hash and returns null.
        if (!file.isFile || file.length() != entry.size) return invalidateStored(entry).let { null }
        val stamp = fileStamp(file) ?: return invalidateStored(entry).let { null }
        if (synchronized(lock) { verified[entry.sha] == stamp }) return file
        val computed = try { digest(file) } catch (_: Throwable) { null }
        if (computed != entry.sha || fileStamp(file) != stamp) return invalidateStored(entry).let { null }
        synchronized(lock) {
            verified[entry.sha] = stamp
            invalidHashes.remove(entry.sha)
        }
        return file
    }

    /**
     * Removes every counted URL that shares this hash from the totals and demotes "complete" to
     * "ready".
     */
    private fun invalidateStored(entry: Entry) {
        synchronized(lock) {
            verified.remove(entry.sha)
            invalidHashes.add(entry.sha)
            manifest?.files?.filter { it.sha == entry.sha }?.forEach { item ->
                if (countedUrls.remove(item.url)) {
                    completedFiles--
                    completedBytes -= item.size
                }
            }
            if (phase == "complete") phase = "ready"
        }
    }

    /**
     * Counts files as present by size alone, minus known-bad hashes, without hashing. storedBytes
     * covers every hash-named object, including ones the manifest no longer lists. The disk scan
     * runs outside lock, and ensure inside lock keeps a stale job from publishing.
     */
    private fun recount(value: Manifest?, token: Long? = null) {
        val completed = value?.files?.filter {
            val file = File(objects, it.sha); file.isFile && file.length() == it.size &&
                !synchronized(lock) { invalidHashes.contains(it.sha) }
        } ?: emptyList()
        val stored = objects.listFiles()?.filter { it.isFile && it.name.matches(SHA) }
            ?.sumOf { it.length() } ?: 0L
        synchronized(lock) {
            token?.let { ensure(it) }
            countedUrls.clear()
            countedUrls.addAll(completed.map { it.url })
            completedFiles = completed.size
            completedBytes = completed.sumOf { it.size }
            storedBytes = stored
        }
    }

    /**
     * With Wi-Fi-only off, any network is allowed. Otherwise the active network needs Wi-Fi
     * transport and internet capability, and any error counts as not allowed.
     */
    private fun networkAllowed(): Boolean {
        if (!wifiOnly) return true
        return try {
            val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = manager.getNetworkCapabilities(manager.activeNetwork)
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Throwable) { false }
    }

    /**
     * Entries are handled one after another; already verified files are skipped, so a resume only
     * fetches what is missing or bad.
     */
    private fun download(value: Manifest, token: Long) {
        objects.mkdirs()
        ensure(token)
        setState(token, "downloading")
        for (entry in value.files) {
            ensure(token)
            if (verifiedFile(entry) != null) continue
            if (!networkAllowed()) throw WifiRequired()
            // Needs the entry size plus a 16 MiB margin, for example 116 MiB free for a 100 MiB
            // file.
            if (root.usableSpace < entry.size + 16L * 1024 * 1024) throw IOException("Not enough storage. Free some space, then resume.")
            val temporary = File(root, "${entry.sha}.part")
            val item = open(at("$BASE${entry.url}"), token)
            try {
                val announced = item.contentLengthLong
                // contentLengthLong is -1 when the server sends no length, and then this check is
                // skipped.
                if (announced >= 0 && announced != entry.size) throw IOException("Artwork size changed. Check for updates.")
                val hash = MessageDigest.getInstance("SHA-256")
                var total = 0L
                item.inputStream.use { input ->
                    temporary.outputStream().use { output ->
                        val data = ByteArray(65_536)
                        while (true) {
                            ensure(token)
                            if (!networkAllowed()) throw WifiRequired()
                            val read = input.read(data)
                            if (read < 0) break
                            total += read
                            // Aborts as soon as the stream passes the declared size, instead of
                            // reading it all.
                            if (total > entry.size) throw IOException("Artwork exceeded its expected size.")
                            output.write(data, 0, read); hash.update(data, 0, read)
                            synchronized(lock) { if (token == generation) partialBytes = total }
                        }
                        // Synced before the rename so the stored object is complete on disk.
                        output.fd.sync()
                    }
                }
                val actual = hash.digest().joinToString("") { "%02x".format(it) }
                if (total != entry.size || actual != entry.sha) throw IOException("Artwork verification failed. Resume to retry.")
                ensure(token)
                val target = File(objects, entry.sha)
                // storedBytes changes by the difference when an object is replaced; a bad 900-byte
                // copy replaced by a 1000-byte file adds 100.
                val previous = if (target.isFile) target.length() else 0L
                if (!temporary.renameTo(target)) throw IOException("Could not save downloaded artwork.")
                synchronized(lock) {
                    fileStamp(target)?.let { verified[entry.sha] = it }
                    invalidHashes.remove(entry.sha)
                    // countedUrls.add filters out URLs already counted, so every URL sharing this
                    // hash is counted exactly once.
                    value.files.filter { it.sha == entry.sha && countedUrls.add(it.url) }.also {
                        completedFiles += it.size
                        completedBytes += it.sumOf { file -> file.size }
                    }
                    storedBytes += entry.size - previous
                    if (token == generation) partialBytes = 0L
                }
            } finally {
                // After a successful rename the temporary file no longer exists, so delete does
                // nothing then.
                temporary.delete(); item.disconnect(); if (connection == item) connection = null
                if (token == generation) partialBytes = 0L
            }
        }
        // ensure under lock means an abandoned job cannot mark the pack "complete".
        synchronized(lock) {
            ensure(token)
            phase = "complete"; partialBytes = 0L
            prefs.edit().putBoolean("interrupted", false).apply()
        }
    }

    /**
     * Returns null, letting the WebView load the URL normally, unless the loaded manifest matches
     * expected and the URL maps to a verified local file.
     */
    fun intercept(url: String, expected: String): WebResourceResponse? {
        if (!validRevision(expected)) return null
        val value = manifest ?: return null
        if (value.revision != expected) return null
        val entry = value.byUrl[url] ?: return null
        return try {
            val file = verifiedFile(entry) ?: return null
            // Checks again that the manifest was not replaced while the file was being verified.
            if (manifest !== value || value.revision != expected) return null
            val response = WebResourceResponse(
                entry.mime,
                if (entry.mime == "application/json") "UTF-8" else null,
                200, "OK",
                mapOf(
                    "Content-Length" to entry.size.toString(),
                    "Cache-Control" to "no-store",
                    "X-Content-Type-Options" to "nosniff",
                    "X-CK-Artwork-Pack" to "local",
                ),
                FileInputStream(file),
            )
            // Saturates at Long.MAX_VALUE instead of wrapping.
            synchronized(lock) { if (localHits < Long.MAX_VALUE) localHits++ }
            response
        } catch (_: Throwable) { null }
    }
}
