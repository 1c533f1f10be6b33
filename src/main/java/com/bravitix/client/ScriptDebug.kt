package com.bravitix.client

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Script debug trace: while [enabled], the engines report alias expansions, trigger tests and
 * fires, timer runs and #if evaluations; listeners (the debug console) receive each [Event].
 */
object ScriptDebug {
    enum class Category { ALIAS, TRIGGER_TEST, TRIGGER_FIRE, TIMER, IF_EVAL }

    /** A trace line; [category] is null for an error, which shows whatever the filter. */
    data class Event(val timeMs: Long, val category: Category?, val message: String)

    interface Listener {
        fun onTraceEvent(event: Event)
        fun onTraceCleared()
    }

    @Volatile var enabled: Boolean = false
    /** Also trace every trigger test, not only the fires (noisy). */
    @Volatile var verboseTriggerTests: Boolean = false

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(l: Listener) { listeners.addIfAbsent(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    fun emit(category: Category, message: String) {
        if (!enabled) return
        val e = Event(System.currentTimeMillis(), category, message)
        listeners.forEach { it.onTraceEvent(e) }
    }

    /** Script errors always reach the error log, and the trace while it is on. */
    fun error(message: String) {
        ScriptErrorLog.log("debug", message)
        if (!enabled) return
        val e = Event(System.currentTimeMillis(), null, message)
        listeners.forEach { it.onTraceEvent(e) }
    }

    fun clear() { listeners.forEach { it.onTraceCleared() } }
}
