package com.bravitix.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager

/**
 * Android host for [NotificationSink], backed by the system notification service
 * obtained from the [Context] handed to [initialize].
 */
object NotificationManager : NotificationSink {
  private var context: Context? = null
  private var notificationManager: android.app.NotificationManager? = null

  // Persistent notification ID for connection status
  private const val PERSISTENT_NOTIFICATION_ID = 9999
  private const val SESSION_GROUP_KEY = "ck_sessions_group"

  // Child notification base ID (session indices 0-15, so IDs 10000-10015)
  private const val SESSION_CHILD_NOTIFICATION_BASE_ID = 10000

  fun initialize(ctx: Context) {
    context = ctx
    // All notify and cancel calls quietly do nothing until this has run.
    notificationManager = ctx.getSystemService(android.app.NotificationManager::class.java)
    // Re-creating a channel with an existing ID keeps the user's settings for it, so calling
    // initialize again is harmless.
    setupNotificationChannels()
  }

  private fun setupNotificationChannels() {
    val nm = notificationManager ?: return

    // High priority channel for Tell, Event, Raid
    val highChannel = NotificationChannel(
      "ck_channel_high",
      "Important Messages",
      android.app.NotificationManager.IMPORTANCE_HIGH
    ).apply {
      description = "Tell, Event, Raid messages"
    }
    nm.createNotificationChannel(highChannel)

    // Normal priority channel for Chat, Clan, etc.
    val normalChannel = NotificationChannel(
      "ck_channel_normal",
      "Channel Messages",
      android.app.NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = "Chat, Clan, Quest, and other channel messages"
    }
    nm.createNotificationChannel(normalChannel)

    val statusChannel = NotificationChannel(
      "ck_status",
      "Connection Status",
      android.app.NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "Shows which characters are connected"
      // A null sound keeps status updates silent.
      setSound(null, null)
    }
    nm.createNotificationChannel(statusChannel)

    val updateChannel = NotificationChannel(
      "ck_update",
      "App Updates",
      android.app.NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = "BraviTix app update notifications"
    }
    nm.createNotificationChannel(updateChannel)
  }

  // Assign channel-specific notification ID based on session × channel
  private fun calculateNotificationId(sessionIndex: Int, channel: String): Int {
    val channelIndex = ChannelDetector.DEFAULT_CHANNEL_NAMES.indexOf(channel)
    return when {
      channelIndex >= 0 -> {
        // Example: session 2, channel at index 3 gives 2003. This stays below 1000 per session
        // only while there are fewer than 1000 default channels.
        sessionIndex * 1000 + channelIndex
      }
      else -> {
        // Fall back to hash for unknown channels
        val ch = channel.hashCode() and 0x7FFFFFFF
        sessionIndex * 100000 + (ch % 10000)
      }
    }
  }

  private fun sendSessionChildNotification(sessionIndex: Int, charName: String, mudName: String, host: String, port: Int) {
    val ctx = context ?: return
    val nm = notificationManager ?: return

    // Each session gets its own unique notification ID
    val notificationId = SESSION_CHILD_NOTIFICATION_BASE_ID + sessionIndex

    // Single intent per session; brings the activity to front.
    val openIntent = Intent(ctx, GameActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("session_index", sessionIndex)
    }
    // The notification ID doubles as the request code, so each notification gets its own
    // PendingIntent. FLAG_UPDATE_CURRENT refreshes the session_index extra.
    val pendingIntent = PendingIntent.getActivity(
      ctx,
      notificationId,  // Unique request code per session
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // Session identification: "charName connected to MUDname"
    val connectionText = if (mudName.isNotEmpty()) "$charName connected to $mudName" else "$charName connected to $host:$port"

    val notification = Notification.Builder(ctx, "ck_status")
      .setSmallIcon(R.drawable.ic_stat_bravitix_2d)
      .setContentTitle(connectionText)
      .setContentText("Tap to switch session")
      .setContentIntent(pendingIntent)
      .setAutoCancel(false)
      .setGroup(SESSION_GROUP_KEY)
      .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
      .build()

    nm.notify(notificationId, notification)
  }

  private fun getNotificationChannel(channel: String): String {
    return when (channel) {
      "Tell", "Event", "Raid" -> "ck_channel_high"
      else -> "ck_channel_normal"
    }
  }

  override fun sendChannelNotification(sessionIndex: Int, charName: String, channel: String, message: String, unreadCount: Int) {
    val ctx = context ?: return
    val nm = notificationManager ?: return

    // Respect the system-level notification permission
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !nm.areNotificationsEnabled()) {
      return  // User disabled notifications
    }

    // Only notify while the screen is on (or when the power state is unavailable)
    val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // A missing PowerManager counts as screen-on.
    if (powerManager != null && !powerManager.isInteractive) {
      return
    }

    // Each channel gets a unique notification ID based on character+channel
    val notificationId = calculateNotificationId(sessionIndex, channel)
    // The ID is only negative for a negative session index or an overflowing product; such IDs are
    // never posted.
    if (notificationId < 0) return

    val openIntent = Intent(ctx, GameActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("session_index", sessionIndex)
    }
    val pendingIntent = PendingIntent.getActivity(
      ctx,
      notificationId,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // Format: [CharName] Channel (with count if multiple)
    val title = "[$charName] $channel" + if (unreadCount > 1) " ($unreadCount new)" else ""

    // setOnlyAlertOnce makes a re-post under the same ID, such as a higher unread count, update
    // silently.
    val notification = Notification.Builder(ctx, getNotificationChannel(channel))
      .setSmallIcon(R.drawable.ic_stat_bravitix_2d)
      .setContentTitle(title)
      .setContentText(message)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(pendingIntent)
      .build()

    nm.notify(notificationId, notification)
  }

  override fun clearChannelNotification(sessionIndex: Int, channel: String) {
    val nm = notificationManager ?: return
    val notificationId = calculateNotificationId(sessionIndex, channel)
    if (notificationId >= 0) {
      try {
        nm.cancel(notificationId)
      } catch (e: Exception) {
        // Ignore
      }
    }
  }

  override fun sendAlertNotification(sessionIndex: Int, charName: String, alertType: String, body: String) {
    val ctx = context ?: return
    val nm = notificationManager ?: return

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !nm.areNotificationsEnabled()) {
      return
    }

    // Use a separate notification ID range: session*1000+50000+hash(alertType)
    val notificationId = sessionIndex * 1000 + 50000 + (alertType.hashCode() and 0x7FFFFFFF) % 1000

    val openIntent = Intent(ctx, GameActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("session_index", sessionIndex)
    }
    val pendingIntent = PendingIntent.getActivity(
      ctx,
      notificationId,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notification = Notification.Builder(ctx, "ck_channel_high")
      .setSmallIcon(R.drawable.ic_stat_bravitix_2d)
      .setContentTitle("[$charName] $alertType")
      .setContentText(body)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .build()

    nm.notify(notificationId, notification)
  }

  override fun sendConnectionStatusNotification() {
    val ctx = context ?: return
    val nm = notificationManager ?: return

    // Get all connected sessions
    val connectedSessions = SessionManager.getConnectedSessions()

    // Children of sessions that are not connected are cancelled (all of them when none is)
    for (i in 0 until SessionManager.MAX_SESSIONS) {
      if (connectedSessions.none { it.first == i }) nm.cancel(SESSION_CHILD_NOTIFICATION_BASE_ID + i)
    }

    // If no sessions connected, cancel notifications
    if (connectedSessions.isEmpty()) {
      nm.cancel(PERSISTENT_NOTIFICATION_ID)
      return
    }

    // Send individual notifications for each session
    for ((idx, session) in connectedSessions) {
      sendSessionChildNotification(idx, session.charName, session.mudName, session.host, session.port)
    }

    val count = connectedSessions.size
    val text = if (count == 1) "1 session connected" else "$count sessions connected"

    // Summary notification that groups all sessions
    val openIntent = Intent(ctx, GameActivity::class.java).apply {
      // This intent carries no session_index, unlike the per-session ones.
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val pendingIntent = PendingIntent.getActivity(
      ctx,
      PERSISTENT_NOTIFICATION_ID,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val summaryNotification = Notification.Builder(ctx, "ck_status")
      .setSmallIcon(R.drawable.ic_stat_bravitix_2d)
      .setContentTitle("BraviTix Client")
      .setContentText(text)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setAutoCancel(false)
      .setGroup(SESSION_GROUP_KEY)
      .setGroupSummary(true)
      .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
      .build()

    nm.notify(PERSISTENT_NOTIFICATION_ID, summaryNotification)
  }
}
