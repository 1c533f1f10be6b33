package com.bravitix.client

/**
 * The no-op fallback [com.bravitix.client.NotificationSink]: every operation is a no-op, so
 * nothing touches real notifications until a real sink is installed.
 */
object NoopNotificationSink : NotificationSink {
  /**
   * All arguments are ignored, so nothing is sent or counted until a real sink is installed.
   */
  override fun sendChannelNotification(
    sessionIndex: Int,
    charName: String,
    channel: String,
    message: String,
    unreadCount: Int,
  ) = Unit

  override fun clearChannelNotification(sessionIndex: Int, channel: String) = Unit

  override fun sendAlertNotification(sessionIndex: Int, charName: String, alertType: String, body: String) = Unit

  /**
   * This sink has no status notification to render.
   */
  override fun sendConnectionStatusNotification() = Unit
}
