package com.bravitix.client

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds (the sessions' sockets work on their own threads). */
fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Everything the session's emulator holds: history and screen. */
fun screenText(s: GameSession): String = synchronized(s.emulatorLock) {
    val b = s.emulator.screen
    b.getSelectedText(0, -b.activeTranscriptRows, s.emulator.mColumns - 1, s.emulator.mRows - 1)
}

/** Every view of [d]'s window, each before the views inside it. */
fun views(d: Dialog): List<View> {
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    return all(d.window!!.decorView)
}
