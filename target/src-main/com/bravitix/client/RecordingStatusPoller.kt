package com.bravitix.client

import android.widget.TextView

/**
 * Reposts itself every 500 ms and never stops on its own; the loop ends only if the handler's
 * callbacks are removed.
 */
class RecordingStatusPoller(
    private val activity: GameActivity,
    private val status: TextView
) : Runnable {
    override fun run() {
        val buf = activity.activeSession?.recordingBuffer
        if (buf == null) {
            // With no session or buffer yet, keep polling so the status appears once one exists.
            activity.recordingPollHandler.postDelayed(this, 500)
            return
        }
        // Copy under the buffer's own lock, then read the copy outside it.
        val snapshot = synchronized(buf) { buf.toList() }
        val count = snapshot.size
        // Last line is trimmed and cut to 40 chars; an empty buffer or blank line gives the
        // count-only text.
        val lastLine = snapshot.lastOrNull()?.trim().orEmpty().take(40)
        status.text = if (lastLine.isEmpty()) "$count captured"
            else "$count captured · last: $lastLine"
        activity.recordingPollHandler.postDelayed(this, 500)
    }
}
