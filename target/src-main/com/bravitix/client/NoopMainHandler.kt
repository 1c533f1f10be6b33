package com.bravitix.client

/** The no-op fallback for [MainHandler]: nothing is posted and every call returns false. */
object NoopMainHandler : MainHandler {
  /**
   * Returning false tells the caller the runnable was never queued and will never run.
   */
  override fun post(runnable: () -> Unit): Boolean = false

  override fun postDelayed(delayMs: Long, runnable: () -> Unit): Boolean = false
}
