package com.bravitix.client

/**
 * One-shot on-disk data migrations.
 *
 * `tools_<scriptId>` entries hold stored script bodies. The wait-prefix migration rewrites
 * a bare `wait N` line in those bodies to `#wait N`. Each migration is idempotent via its
 * own boolean flag, so its loop is skipped entirely on every run after the first.
 */
object Migrations {
  /**
   * The flag is stored in the same prefs as the script bodies, so clearing prefs makes the
   * migration run again.
   */
  private const val SENTINEL_WAIT_PREFIX = "migration_wait_prefix_v1"

  /** Run every pending migration. Returns the number of script bodies rewritten. */
  fun runAll(): Int {
    return migrateWaitPrefix()
  }

  /**
   * Re-prefix bare `wait N` lines in `tools_*` script bodies as `#wait N`.
   * Returns the number of script bodies rewritten (0 on every subsequent run).
   */
  private fun migrateWaitPrefix(): Int {
    val s = Prefs.get()
    // Gate the key scan itself, not just mutation, so every launch after the first
    // never touches `tools_*` keys.
    if (s.getBoolean(SENTINEL_WAIT_PREFIX, false)) return 0
    val rw = ScriptStoreRewriter(s)
    var rewrote = 0
    // Iterate a snapshot, since the rewriter writes back into the same store.
    for ((key, _) in s.all().toMap()) {
      if (!key.startsWith("tools_")) continue
      // The count only feeds the return value and the log line.
      rewrote += rw.rewriteWaitsIn(key)
    }
    // The flag is set only after every key has been visited, so a run that dies mid-loop rescans
    // everything on the next launch.
    s.putBoolean(SENTINEL_WAIT_PREFIX, true)
    if (rewrote > 0) Log.get().log("Migrations", "wait-prefix: rewrote $rewrote script body/bodies (bare 'wait N' → '#wait N')")
    return rewrote
  }
}
