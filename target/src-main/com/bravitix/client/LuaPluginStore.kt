package com.bravitix.client

import java.io.File

object LuaPluginStore {
  data class LoadedPlugin(
    val fileName: String,
    val triggers: Int,
    val aliases: Int,
    val timers: Int,
    val error: String? = null,
  )

  /**
   * Collect the files ending with [ext] under a folder, descending into
   * subfolders up to six levels deep. Entries are visited in case-insensitive
   * name order. Returns (fileName, file) pairs: top-level files keep their
   * bare name; subfolder files are `subfolder/file`.
   */
  fun collectFiles(folder: File, ext: String): List<Pair<String, File>> {
    val result = mutableListOf<Pair<String, File>>()

    fun walk(dir: File, prefix: String, depth: Int) {
      // Depth 0 is the root, so files up to six subfolder levels down are collected.
      if (depth > 6) return
      // A folder that cannot be listed yields null and is skipped.
      val children = dir.listFiles()?.sortedBy { it.name.lowercase() } ?: return
      for (child in children) {
        if (child.isDirectory) {
          // Skip disabled (*.off) and hidden (dot) folders
          if (!child.name.endsWith(".off", true) && !child.name.startsWith(".")) {
            walk(child, prefix + child.name + "/", depth + 1)
          }
          continue
        }
        // The extension matches case-insensitively, so "A.LUA" counts for ".lua".
        if (child.name.endsWith(ext, true)) result.add(prefix + child.name to child)
      }
    }

    walk(folder, "", 0)
    return result
  }

  fun reload(folder: File, engine: PluginEngine): List<LoadedPlugin> {
    // The engine is reset first, even when the folder is missing, so plugins from an earlier load
    // never survive a reload.
    engine.reset()
    if (!folder.exists() || !folder.isDirectory) return emptyList()
    val loaded = mutableListOf<LoadedPlugin>()

    for ((name, file) in collectFiles(folder, ".lua")) {
      // Before/after counts attribute registrations to this file. For example, 3 before and 5
      // after gives 2.
      val beforeTriggers = engine.triggerCount
      val beforeAliases = engine.aliasCount
      val beforeTimers = engine.timerCount
      val source = try {
        file.readText()
      } catch (t: Throwable) {
        loaded.add(LoadedPlugin(name, 0, 0, 0, "[Lua] read failed: ${t.message}"))
        continue
      }
      // A script error is logged and recorded, and loading continues. Anything the file registered
      // before failing is still counted.
      val error = engine.runFile(source, name)
      if (error != null) ScriptErrorLog.log("load", "$name: $error")
      loaded.add(
        LoadedPlugin(
          name,
          engine.triggerCount - beforeTriggers,
          engine.aliasCount - beforeAliases,
          engine.timerCount - beforeTimers,
          error,
        ),
      )
    }
    return loaded
  }
}
