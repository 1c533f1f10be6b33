package com.bravitix.client

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Keepalive alarm that fires even under Android Doze, using
 * AlarmManager.setAndAllowWhileIdle. Each alarm is armed one-shot via
 * [scheduleNext].
 */
object DozeKeepalive {
    private const val TAG = "DozeKeepalive"
    /**
     * 300,000 ms is 5 minutes. Under Doze, setAndAllowWhileIdle may deliver later than this.
     */
    private const val INTERVAL_MS = 300_000L
    /**
     * Using the same request code and intent yields the same PendingIntent, so re-arming replaces
     * the alarm and stop() cancels it.
     */
    private const val REQUEST_CODE = 442211

    fun start(ctx: Context) {
        val appCtx = ctx.applicationContext
        scheduleNext(appCtx)
        DiagnosticLogger.log(TAG, "✅ Doze-proof keepalive armed (nominal 300s, setAndAllowWhileIdle — survives Android Doze)")
    }

    fun stop(ctx: Context) {
        val am = ctx.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(makePendingIntent(ctx.applicationContext))
        DiagnosticLogger.log(TAG, "Doze-proof keepalive cancelled")
    }

    /** Arm the next alarm. */
    fun scheduleNext(ctx: Context) {
        val appCtx = ctx.applicationContext
        val am = appCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = makePendingIntent(appCtx)
        // RTC_WAKEUP takes a wall-clock time, so a change to the device clock shifts the trigger.
        val triggerAt = System.currentTimeMillis() + INTERVAL_MS

        try {
            // The alarm fires once. Each later alarm needs another scheduleNext call.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } catch (e: Exception) {
            DiagnosticLogger.log(TAG, "⚠️ AlarmManager.setAndAllowWhileIdle threw ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun makePendingIntent(ctx: Context): PendingIntent {
        val intent = Intent(ctx, KeepaliveAlarmReceiver::class.java).apply {
            setPackage(ctx.packageName)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, REQUEST_CODE, intent, flags)
    }
}
