package com.bravitix.client

/**
 * Holder for the current [NotificationSink]. Starts as [NoopNotificationSink] until a
 * real implementation such as [com.bravitix.client.NotificationManager] is installed.
 */
object Notifications {
  /**
   * Volatile, so a sink installed on one thread is seen by callers on every thread.
   */
  @Volatile
  private var current: NotificationSink = NoopNotificationSink

  fun install(sink: NotificationSink) {
    current = sink
  }

  fun get(): NotificationSink = current
}
