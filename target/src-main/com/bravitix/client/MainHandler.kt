package com.bravitix.client

/**
 * Callbacks are scheduled through this interface, reached via [Main].
 */
interface MainHandler {
  fun post(runnable: () -> Unit): Boolean
  fun postDelayed(delayMs: Long, runnable: () -> Unit): Boolean
}
