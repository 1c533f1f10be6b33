package com.bravitix.client

/**
 * Logging abstraction used through [Log].
 */
interface Logger {
  fun log(tag: String, message: String)
  /**
   * Pairs the message with the throwable that caused it.
   */
  fun logException(tag: String, message: String, throwable: Throwable)
  val enabled: Boolean
}
