package com.bravitix.client

/**
 * Process-wide holder for the installed [MainHandler]. Defaults to
 * [NoopMainHandler] until [install] is called.
 */
object Main {
  /**
   * Volatile so a handler installed on one thread is seen by callers on any other.
   */
  @Volatile private var current: MainHandler = NoopMainHandler

  fun install(handler: MainHandler) {
    current = handler
  }

  fun get(): MainHandler = current
}
