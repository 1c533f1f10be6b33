package com.bravitix.client

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Plugin folder with two storage modes behind a single API:
 *
 *   - Default: app-private external files dir (`<external files dir>/plugins/`).
 *   - User-chosen via SAF DocumentFile tree. The tree is MIRRORED into a
 *     `cacheDir/synced_plugins/` directory: `syncToCache()` walks the
 *     DocumentFile tree (.lua, .tt and their .off variants) and writes the
 *     files into the cache, pruning cached files no longer in the tree.
 *   - Rename / delete / copy helpers operate on the chosen SAF tree.
 */
object PluginFolderManager {

    /**
     * Subfolder of cacheDir that receives the mirrored tree; prune only ever deletes inside it.
     */
    private const val CACHE_DIR_NAME = "synced_plugins"

    /**
     * An empty or blank value means no SAF tree is chosen; clearOverride writes "" rather than
     * removing the key.
     */
    const val PREF_TREE_URI = "plugin_folder_tree_uri"

    /** App-private external files dir + plugins subfolder. Always available. */
    fun defaultFolder(ctx: Context): File {
        val dir = File(ctx.getExternalFilesDir(null), "plugins")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun hasOverride(): Boolean = !(Prefs.get().getString(PREF_TREE_URI, "") ?: "").isNullOrBlank()

    /**
     * Human-readable description of the current folder for the Settings UI.
     * Format: `"[SAF] <tree name>"` or `"[default] <path>"`.
     */
    fun describeCurrent(ctx: Context): String {
        val treeRaw = Prefs.get().getString(PREF_TREE_URI, "") ?: ""
        if (treeRaw.isNullOrBlank()) {
            val d = defaultFolder(ctx)
            return "[default] ${d.absolutePath}"
        }
        // An unparseable URI or failing lookup shows "(unknown)" instead of throwing into the
        // Settings UI.
        val tree = runCatching { DocumentFile.fromTreeUri(ctx, Uri.parse(treeRaw)) }.getOrNull()
        val treeName = tree?.name ?: "(unknown)"
        return "[SAF] $treeName"
    }

    /** Persist the read/write permission for the SAF tree and remember its URI. */
    fun persistChosenTree(ctx: Context, uri: Uri) {
        // A failed persist is only logged; the URI is still saved, so later SAF calls may fail and
        // take their own failure paths.
        try {
            val resolver = ctx.contentResolver
            val flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            resolver.takePersistableUriPermission(uri, flags)
        } catch (e: SecurityException) {
            Log.w("PluginFolder", "could not persist tree permission: ${e.message}")
        }
        Prefs.get().putString(PREF_TREE_URI, uri.toString())
    }

    fun clearOverride() {
        Prefs.get().putString(PREF_TREE_URI, "")
    }

    /**
     * Mirror the SAF tree into [cacheDir]/synced_plugins/<rel path>. Folders are
     * walked up to depth 6.
     */
    fun syncToCache(ctx: Context): File {
        // With no override, a bad URI or no tree, the default folder is returned, so callers
        // always get a directory.
        val chosen = Prefs.get().getString(PREF_TREE_URI, "") ?: ""
        if (chosen.isNullOrBlank()) return defaultFolder(ctx)
        val uri = runCatching { Uri.parse(chosen) }.getOrNull() ?: return defaultFolder(ctx)
        val root = DocumentFile.fromTreeUri(ctx, uri) ?: return defaultFolder(ctx)
        val cache = File(ctx.cacheDir, CACHE_DIR_NAME).also { if (!it.exists()) it.mkdirs() }
        // Relative paths seen in the tree this pass; prune deletes cached plugin files not in this
        // set.
        val active = mutableSetOf<String>()
        mirror(active, cache, ctx, root, "", 0)
        // Delete files that the user no longer has in the tree.
        prune(active, cache, "")
        return cache
    }

    private fun mirror(
        active: MutableSet<String>,
        cache: File,
        ctx: Context,
        dir: DocumentFile,
        relPrefix: String,
        depth: Int
    ) {
        // The root is depth 0, so folders nested more than six levels down are skipped and their
        // cached copies get pruned.
        if (depth > 6) return
        for (child in dir.listFiles()) {
            val name = child.name ?: continue
            if (child.isDirectory) {
                // Only hidden folders are skipped; a hidden file with a plugin extension is still
                // mirrored.
                if (name.startsWith(".")) continue  // hidden
                mirror(active, cache, ctx, child, "$relPrefix$name/", depth + 1)
            } else if (name.endsWith(".lua", true) || name.endsWith(".tt", true) ||
                name.endsWith(".lua.off", true) || name.endsWith(".tt.off", true)) {
                // Keys use "/" separators, matching the keys prune builds from the cache.
                val rel = "$relPrefix$name"
                // Added before the copy, so if the copy fails, any earlier cached version is kept,
                // not pruned.
                active += rel
                val out = File(cache, rel)
                // One file failing is logged and the walk continues.
                runCatching {
                    out.parentFile?.mkdirs()
                    ctx.contentResolver.openInputStream(child.uri)?.use { stream ->
                        FileOutputStream(out).use { output -> stream.copyTo(output) }
                    }
                }.onFailure { Log.w("PluginFolder", "sync failed for $rel: ${it.message}") }
            }
        }
    }

    private fun prune(active: MutableSet<String>, cache: File, relPrefix: String) {
        val children = cache.listFiles() ?: return
        for (file in children) {
            if (file.isDirectory) {
                prune(active, file, "$relPrefix${file.name}/")
                // Empty subfolders are removed after their contents are pruned; the cache root
                // itself is never deleted here.
                if (file.listFiles()?.isEmpty() == true) file.delete()
            } else {
                val rel = "$relPrefix${file.name}"
                // Only plugin extensions are pruned; other files in the cache are left alone.
                if (file.name.endsWith(".lua", true) || file.name.endsWith(".tt", true) ||
                    file.name.endsWith(".lua.off", true) || file.name.endsWith(".tt.off", true)) {
                    if (rel !in active) file.delete()
                }
            }
        }
    }

    fun renameInChosenTree(ctx: Context, fromName: String, toName: String): Boolean {
        val raw = Prefs.get().getString(PREF_TREE_URI, "") ?: ""
        // Without a chosen tree there is nothing to rename, so this counts as success.
        if (raw.isNullOrBlank()) return true
        return runCatching {
            val tree = DocumentFile.fromTreeUri(ctx, Uri.parse(raw)) ?: return@runCatching false
            // "a/b.lua" gives relDir "a" and base "b.lua"; "b.lua" gives relDir "". Only toName's
            // base is used, so the file stays in fromName's folder.
            val relDir = fromName.substringBeforeLast('/', "")
            val baseFrom = fromName.substringAfterLast('/')
            val baseTo = toName.substringAfterLast('/')
            val container = resolveDir(tree, relDir, false) ?: return@runCatching false
            val from = container.findFile(baseFrom) ?: return@runCatching false
            // If a destination already exists, overwrite it first, unless it is the source itself.
            val existingTo = container.findFile(baseTo)
            // The delete result is ignored; the rename result alone decides the return value.
            if (existingTo != null && existingTo.uri != from.uri) existingTo.delete()
            from.renameTo(baseTo)
        }.getOrElse { e ->
            Log.w("PluginFolder", "renameInChosenTree $fromName -> $toName failed: ${e.message}")
            false
        }
    }

    /**
     * Delete a SAF copy matching the given relative path. Silent no-op when
     * SAF not configured.
     */
    fun deleteInChosenTree(ctx: Context, name: String): Boolean {
        val raw = Prefs.get().getString(PREF_TREE_URI, "") ?: ""
        if (raw.isNullOrBlank()) return true
        return runCatching {
            val tree = DocumentFile.fromTreeUri(ctx, Uri.parse(raw)) ?: return@runCatching false
            val relDir = name.substringBeforeLast('/', "")
            val base = name.substringAfterLast('/')
            // A missing folder or file means the target is already gone, so this returns true.
            val container = resolveDir(tree, relDir, false) ?: return@runCatching true
            val target = container.findFile(base) ?: return@runCatching true
            target.delete()
        }.getOrElse { e ->
            Log.w("PluginFolder", "deleteInChosenTree $name failed: ${e.message}")
            false
        }
    }

    /**
     * Copy [file] into the chosen SAF tree at [relPath] (relative, may include
     * folder segments). Creates any intermediate directories. Returns false
     * when SAF isn't configured.
     */
    fun copyIntoChosenTree(ctx: Context, file: File, relPath: String = file.name): Boolean {
        val raw = Prefs.get().getString(PREF_TREE_URI, "") ?: ""
        // Unlike rename and delete, no chosen tree returns false here.
        if (raw.isNullOrBlank()) return false
        return runCatching {
            val tree = DocumentFile.fromTreeUri(ctx, Uri.parse(raw)) ?: return@runCatching false
            val relDir = relPath.substringBeforeLast('/', "")
            val fileName = relPath.substringAfterLast('/')
            val dest = resolveDir(tree, relDir, create = true) ?: return@runCatching false
            var target = dest.findFile(fileName)
            // An existing file is removed first so createFile is not asked for a name already
            // taken.
            if (target != null) target.delete()
            target = dest.createFile("application/octet-stream", fileName)
                ?: return@runCatching false
            // A null stream returns false and leaves the empty created file in place.
            val stream = ctx.contentResolver.openOutputStream(target.uri) ?: return@runCatching false
            stream.use { out ->
                FileInputStream(file).use { input -> input.copyTo(out) }
            }
            true
        }.getOrElse { e ->
            Log.w("PluginFolder", "copyIntoChosenTree failed for $relPath: ${e.message}")
            false
        }
    }

    /**
     * Walk/create the relative path inside the given SAF tree. Segments refer
     * to display names of sub-DocumentFiles.
     */
    private fun resolveDir(root: DocumentFile, relDir: String, create: Boolean): DocumentFile? {
        var dir = root
        // Blank segments are dropped, so "", "a//b" and leading or trailing "/" all resolve; ""
        // returns root.
        for (seg in relDir.split('/').filter { it.isNotBlank() }) {
            val child = dir.findFile(seg)
            dir = when {
                child == null && !create -> return null
                child == null -> dir.createDirectory(seg) ?: return null
                // A non-folder with the segment's name fails the walk even when create is true.
                !child.isDirectory -> return null
                else -> child
            }
        }
        return dir
    }
}
