package com.bravitix.client

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/**
 * Fires when the Doze-keepalive alarm goes off. On each fire it:
 *
 *   1. Takes a partial wake lock for up to 3 s so the device stays awake while
 *      the keepalives are queued.
 *
 *   2. Asks every connected session to send a keepalive right away.
 *
 *   3. Schedules the next alarm via `DozeKeepalive.scheduleNext`.
 */
class KeepaliveAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // The application context is used for both the wake lock and the reschedule, not the
        // context passed to the receiver.
        val appCtx = ctx.applicationContext
        val pm = appCtx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "bravitix:keepalive",
        )
        try {
            // The 3 s timeout releases the lock on its own if the work below hangs.
            wl.acquire(3_000)
            val sessions = SessionManager.getConnectedSessions()
            var nops = 0
            for ((_, session) in sessions) {
                // Each session has its own try, so one failing session does not stop the
                // keepalives to the rest.
                try {
                    session.connection.sendKeepaliveNow()
                    nops++
                } catch (e: Exception) {
                    DiagnosticLogger.log(TAG, "⚠️ Keepalive enqueue failed for ${session.charName}: ${e.message}")
                }
            }
            DiagnosticLogger.log(TAG, "⏰ Doze alarm fire — queued NOPs to $nops/${sessions.size} live sessions")
        } finally {
            // The timeout may already have released the lock, and releasing a lock that is not
            // held throws, hence the isHeld check and the catch.
            try { if (wl.isHeld) wl.release() } catch (_: Exception) {}
        }
        // This runs after the lock is released and is reached only when the try block completes.
        // Each fire schedules exactly one next alarm.
        DozeKeepalive.scheduleNext(appCtx)
    }

    companion object { private const val TAG = "DozeKeepalive" }
}
