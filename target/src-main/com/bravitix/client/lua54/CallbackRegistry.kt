package com.bravitix.client.lua54

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Kotlin-side companion to the native callback registry.  The native
 * trampoline calls back into [dispatch] via @JvmStatic to invoke the
 * right Kotlin lambda.
 *
 * Thread-safety: the ID counter is an AtomicLong and the map is a
 * ConcurrentHashMap.  The actual Lua calls still happen on whatever
 * thread the lua_State is used from — that's the caller's responsibility.
 */
object CallbackRegistry {
    private val callbacks = ConcurrentHashMap<Long, (Array<Any?>) -> Any?>()
    /**
     * IDs start at 1 and come from getAndIncrement, so each is handed out once per process.
     */
    private val nextId    = AtomicLong(1L)

    /**
     * Register a callback.  Returns an opaque ID that the native trampoline
     * uses to route Lua calls back here.  Unregister with [unregister]
     * once the Lua function is no longer needed (typically on Lua54Engine
     * close).
     */
    fun register(fn: (Array<Any?>) -> Any?): Long {
        val id = nextId.getAndIncrement()
        callbacks[id] = fn
        return id
    }

    fun unregister(id: Long) { callbacks.remove(id) }

    /** Called from the native trampoline for every Lua → Kotlin call. */
    @JvmStatic
    fun dispatch(id: Long, args: Array<Any?>): Any? {
        // An unknown or already-unregistered ID yields null instead of throwing.
        val fn = callbacks[id] ?: return null
        // Throwable is caught so nothing propagates back through the native trampoline. The caller
        // gets a String in place of a result.
        return try {
            fn(args)
        } catch (e: Throwable) {
            // Surface the Kotlin-side exception as an error string.
            "[Lua54] Kotlin callback $id threw: ${e.javaClass.simpleName}: ${e.message}"
        }
    }
}
