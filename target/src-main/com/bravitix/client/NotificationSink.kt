package com.bravitix.client

/**
 * The seam through which system notifications are raised (see [Notifications]).
 *
 * The signatures are Android-type-free.
 */
interface NotificationSink {
  /** Fire a per-channel message notification. */
  fun sendChannelNotification(sessionIndex: Int, charName: String, channel: String, message: String, unreadCount: Int)

  /** Clear a previously-fired per-channel notification. */
  fun clearChannelNotification(sessionIndex: Int, channel: String)

  /** Fire a custom-alert notification. */
  fun sendAlertNotification(sessionIndex: Int, charName: String, alertType: String, body: String)

  /** (Re)render the persistent "N sessions connected" status notification + per-session children. */
  fun sendConnectionStatusNotification()
}
