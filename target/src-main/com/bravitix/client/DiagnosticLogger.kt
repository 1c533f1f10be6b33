package com.bravitix.client

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiagnosticLogger : Logger {
    private val logBuffer = mutableListOf<String>()
    private const val MAX_LINES = 500
    private val lock = Any()
    /**
     * SimpleDateFormat is not thread-safe. It is only used inside the lock.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    // Runtime toggle — volatile so service worker threads see the change
    // immediately without synchronization overhead.
    @Volatile private var runtimeEnabled: Boolean = true

    fun setEnabled(enabled: Boolean) { runtimeEnabled = enabled }

    /** Read current diagnostics state. */
    fun isEnabled(): Boolean = runtimeEnabled

    override val enabled: Boolean
        get() = runtimeEnabled

    override fun log(tag: String, message: String) {
        // Checked before taking the lock, so disabled logging costs no synchronization.
        if (!runtimeEnabled) return
        synchronized(lock) {
            val timestamp = dateFormat.format(Date())
            val threadName = Thread.currentThread().name
            val line = "[$timestamp] [$threadName] [$tag] $message"
            logBuffer.add(line)

            // Oldest-first trim keeps at most 500 entries.
            if (logBuffer.size > MAX_LINES) {
                logBuffer.removeAt(0)
            }
        }
    }

    override fun logException(tag: String, message: String, throwable: Throwable) {
        if (!runtimeEnabled) return
        synchronized(lock) {
            val timestamp = dateFormat.format(Date())
            val threadName = Thread.currentThread().name
            // The whole stack trace is stored as one entry and counts as one line toward
            // MAX_LINES.
            val line = "[$timestamp] [$threadName] [$tag] $message\n${throwable.stackTraceToString()}"
            logBuffer.add(line)

            if (logBuffer.size > MAX_LINES) {
                logBuffer.removeAt(0)
            }
        }
    }

    fun getLogContents(): String {
        synchronized(lock) {
            return if (logBuffer.isEmpty()) "(no logs yet)" else logBuffer.joinToString("\n")
        }
    }

    fun clearLogs() {
        synchronized(lock) { logBuffer.clear() }
    }
}
