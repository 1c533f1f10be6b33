/*
 * Runs a foreground service that holds a partial wake lock while background connections are
 * enabled and SessionManager reports at least one connected session. Each start command posts the
 * notification and restarts a main-thread tick. Every 30 seconds the tick rechecks that condition
 * and renews a two-minute wake lock. Once the condition fails, it releases the lock and stops the
 * service. onTimeout and onDestroy cancel the tick and drop the lock.
 */
package com.bravitix.client

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

/**
 * Foreground service that keeps the app running while at least one session is connected and
 * background connections are enabled.
 */
class BackgroundConnectionService : Service() {

    companion object {
        const val NOTIFICATION_ID = 11000

        /**
         * Uses startForegroundService, so the service has to call startForeground soon after
         * starting; onStartCommand does that before anything else.
         */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, BackgroundConnectionService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, BackgroundConnectionService::class.java))
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Self-rescheduling tick on the main looper. The preference reads as true when unset, so only
     * an explicit false or an empty session list ends the service.
     */
    private val maintainSession = object : Runnable {
        override fun run() {
            val prefs = Prefs.get()
            val allowed = prefs.getBoolean("pref_background_connection", true) &&
                SessionManager.getConnectedSessions().isNotEmpty()
            if (!allowed) {
                releaseWakeLock()
                stopSelf()
                return
            }
            // Timed partial wake lock, renewed on every tick.
            val lock = wakeLock ?: (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bravitix:background-session")
                .also {
                    // Not reference counted, so acquiring again on every tick extends a single
                    // hold, and one release clears it.
                    it.setReferenceCounted(false)
                    wakeLock = it
                }
            // The 120 s timeout outlasts the 30 s reschedule, so the lock lapses on its own only
            // if ticks stop without releaseWakeLock running.
            lock.acquire(120_000L)
            handler.postDelayed(this, 30_000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())
        // Removing any pending tick first keeps repeated start commands from stacking parallel
        // loops that each reschedule themselves.
        handler.removeCallbacks(maintainSession)
        maintainSession.run()
        // Not sticky: if the process is killed, the system does not recreate the service, so start
        // must be called again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Called when the foreground service runs out of its allowed time: stop ticking, drop the
     * wake lock, remove the notification and stop.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        handler.removeCallbacks(maintainSession)
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacks(maintainSession)
        releaseWakeLock()
        super.onDestroy()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun releaseWakeLock() {
        // Releases only while held, because a timed lock may already have expired; clearing the
        // field makes the next tick build a fresh lock.
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        wakeLock = null
    }

    private fun buildNotification(): Notification {
        val contentIntent = Intent(this, GameActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val count = SessionManager.getConnectedSessions().size
        // The count is read only when the notification is built in onStartCommand; for example, 3
        // connected sessions give "3 sessions — chat and triggers active".
        val body = when (count) {
            0 -> "Staying alive in background"
            1 -> "1 session — chat and triggers active"
            else -> "$count sessions — chat and triggers active"
        }
        return Notification.Builder(this, "ck_status")
            .setSmallIcon(R.drawable.ic_stat_bravitix_2d)
            .setContentTitle("BraviTix Client")
            .setContentText(body)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build()
    }
}
