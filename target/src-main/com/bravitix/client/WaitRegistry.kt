package com.bravitix.client

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

// Tracks registered wait timers. Each registration carries a wall-clock start
// (now plus a given offset) and a duration.
class WaitRegistry {

    data class Ticket(
        val id: Long,
        val scriptLabel: String,
        val startedAtMs: Long,
        val expiresAtMs: Long,
    ) {
        val durationMs: Long get() = expiresAtMs - startedAtMs
    }

    private val nextId = AtomicLong(1L)
    private val tickets = CopyOnWriteArrayList<Ticket>()

    @Volatile
    var onWaitsChanged: (() -> Unit)? = null

    fun register(scriptLabel: String, startOffsetMs: Long, durationMs: Long) {
        // Zero or negative durations are ignored and fire no callback.
        if (durationMs <= 0L) return
        val nowMs = System.currentTimeMillis()
        val startMs = nowMs + startOffsetMs
        val ticket = Ticket(
            id = nextId.getAndIncrement(),
            scriptLabel = scriptLabel,
            startedAtMs = startMs,
            expiresAtMs = startMs + durationMs,
        )
        tickets.add(ticket)
        // The callback runs on the calling thread after the ticket is visible.
        onWaitsChanged?.invoke()
    }

    fun activeAt(nowMs: Long = System.currentTimeMillis()): List<Ticket> =
        tickets.filter { it.startedAtMs <= nowMs && nowMs < it.expiresAtMs }
            .sortedBy { it.expiresAtMs }

    fun pruneExpired(nowMs: Long = System.currentTimeMillis()) {
        // Not-yet-started tickets stay until their expiry passes.
        val expired = tickets.filter { it.expiresAtMs <= nowMs }
        // Listeners hear only when something was removed.
        if (expired.isNotEmpty()) {
            tickets.removeAll(expired)
            onWaitsChanged?.invoke()
        }
    }

    fun clear() {
        if (tickets.isNotEmpty()) {
            tickets.clear()
            onWaitsChanged?.invoke()
        }
    }
}
