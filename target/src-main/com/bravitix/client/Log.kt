package com.bravitix.client

/**
 * Process-wide diagnostics sink. Defaults to [NoopLogger] until a real
 * logger is installed.
 */
object Log {
  /**
   * Volatile so a logger installed on one thread is seen by get() on any other.
   */
  @Volatile private var current: Logger = NoopLogger

  fun install(logger: Logger) {
    current = logger
  }

  fun get(): Logger = current
}
