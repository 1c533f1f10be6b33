package com.bravitix.client

import java.io.File

/**
 * Plugin file helpers:
 *
 *   - [loadFrom] — on-disk TinTin++ (.tt) plugin enumeration.
 *   - [ensureDirectory] — creates the plugin directory if it is missing.
 */
object PluginStore {

    /** Read every .tt file from [dir] and return parsed plugins. */
    fun loadFrom(dir: java.io.File): List<TinTinPlugin> {
        // A missing path or a plain file yields an empty list.
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        val files = LuaPluginStore.collectFiles(dir, ".tt")
        return files
            .mapNotNull { (relPath, file) ->
                try {
                    val source = file.readText()
                    // Only ".tt" or ".TT" is stripped; a suffix like ".Tt" stays in the name.
                    val name = relPath.removeSuffix(".tt").removeSuffix(".TT")
                    TinTinPluginParser.parse(name, source)
                } catch (e: Exception) {
                    // A failed read or parse still yields a plugin carrying a warning, so one bad
                    // file does not hide the rest.
                    TinTinPlugin(name = relPath.removeSuffix(".tt"),
                        errors = listOf("Failed to read $relPath: ${e.message}"))
                }
            }
    }

    fun ensureDirectory(dir: java.io.File) {
        if (!dir.exists()) runCatching { dir.mkdirs() }
    }
}
