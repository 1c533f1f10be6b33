package com.bravitix.client

/**
 * The plugin surface the session layer drives: run a file, match output, try aliases,
 * fire events, reset and teardown.
 *
 * [runFile] takes the source as a [String], so no platform file access is needed.
 */
interface PluginEngine {
  /** Load a plugin source file. Returns null, or the error text. */
  fun runFile(source: String, fileName: String): String?

  /** Match a server output block against every trigger's pattern, run handlers. */
  fun runTriggers(text: String)

  /** Try the input against registered aliases; true if one handled it. */
  fun tryAlias(input: String): Boolean

  /** Fire a framework event into plugin listeners. */
  fun raiseEvent(eventName: String, vararg args: String) {}

  /**
   * Unlike raiseEvent, which defaults to doing nothing, this has no default body.
   */
  fun shutdown()

  /** Drop all triggers/aliases/timers. */
  fun reset()

  /**
   * These are current totals; reset is documented to drop all three.
   */
  val triggerCount: Int
  val aliasCount: Int
  val timerCount: Int
}
