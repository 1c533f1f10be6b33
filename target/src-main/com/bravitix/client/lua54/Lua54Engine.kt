package com.bravitix.client.lua54

import java.io.IOException

/**
 * Thin Kotlin wrapper around a single liblua54 state.
 *
 * Threading: call every method on this class from the thread that owns
 * the engine; the underlying lua_State is not thread-safe.
 *
 * Lifecycle: caller must call [close] (AutoCloseable) when done.
 * One-shot runs can use `.use { }`.
 */
class Lua54Engine @Throws(IOException::class) constructor() : AutoCloseable {
    /**
     * Zero means no live state. Every state-using method checks it, and close resets it.
     */
    private var statePtr: Long = 0L

    /** Per-instance set of registered callback IDs so [close] can clean up. */
    private val myCallbackIds = mutableListOf<Long>()

    /**
     * The native library must be loaded before the first external call, or the JVM throws
     * UnsatisfiedLinkError.
     */
    init {
        NativeLibLoader.ensureLoaded()
        statePtr = nativeNewState()
        // A zero pointer aborts construction, so every constructed engine starts with a live
        // state.
        if (statePtr == 0L) {
            throw RuntimeException("Lua54Engine: native luaL_newstate returned NULL (OOM?)")
        }
    }

    /**
     * Run [source] as a Lua chunk.  Returns the native result, an error
     * string on failure.
     */
    fun runString(source: String, chunkName: String = "=run"): String? {
        // After close this throws IllegalStateException instead of handing a zero pointer to
        // native code.
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        return nativeRunString(statePtr, source, chunkName)
    }

    /**
     * Evaluate [expression], returning the result formatted as a string.
     */
    fun eval(expression: String): String {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        return nativeEval(statePtr, expression)
    }

    /**
     * This needs no state, so it works without the closed check and still works after close.
     */
    fun luaVersion(): String = nativeLuaVersion()

    /**
     * Apply the sandbox restrictions in [SANDBOX_SOURCE] to this state.
     * Must be called BEFORE running any user scripts.
     *
     * Returns the result of running the sandbox chunk.
     */
    fun applySandbox(): String? = runString(SANDBOX_SOURCE, "=sandbox")

    /**
     * Register a Kotlin lambda as a global Lua function.  After this call
     * `name(...)` from Lua invokes [fn] with the Lua args marshalled to
     * Kotlin.  Return value marshals back the same way.
     *
     * The registration is tracked per-instance; [close] unregisters every
     * one we installed through this method.
     */
    fun register(name: String, fn: (Array<Any?>) -> Any?) {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        // The ID is recorded before the native binding, so close unregisters it even if the
        // binding call throws.
        val id = CallbackRegistry.register(fn)
        myCallbackIds += id
        nativeRegisterCallback(statePtr, name, id)
    }

    /** Set a Lua global string.  Shorthand for `globals[name] = value` in Lua. */
    fun setGlobal(name: String, value: String?) {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        nativeSetGlobalString(statePtr, name, value)
    }

    fun setGlobal(name: String, value: Long) {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        nativeSetGlobalLong(statePtr, name, value)
    }

    fun setGlobal(name: String, value: Double) {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        nativeSetGlobalDouble(statePtr, name, value)
    }

    fun setGlobal(name: String, value: Boolean) {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        nativeSetGlobalBoolean(statePtr, name, value)
    }

    /** Read a Lua global as its tostring() representation. */
    fun getGlobalAsString(name: String): String {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        return nativeGetGlobalAsString(statePtr, name)
    }

    /**
     * Call a Lua global function with the given args and return the
     * native result, marshalled to a Kotlin value.
     */
    fun callGlobal(name: String, vararg args: Any?): Any? {
        check(statePtr != 0L) { "Lua54Engine: state already closed" }
        // The vararg arrives as an Array<out Any?> and is passed to native code as is.
        return nativeCallGlobal(statePtr, name, args)
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    override fun close() {
        // The guard makes close idempotent, so a later close or finalize does not free the state
        // twice.
        if (statePtr != 0L) {
            nativeCloseState(statePtr)
            statePtr = 0L
        }
        // Unregister any callbacks this engine installed so the global
        // registry doesn't grow unbounded across instances.
        for (id in myCallbackIds) CallbackRegistry.unregister(id)
        // Clearing makes a repeat close a no-op for the registry too.
        myCallbackIds.clear()
    }

    /**
     * This is a fallback for engines that are never closed explicitly. Because close is
     * idempotent, an explicit close followed by finalization frees the state only once.
     */
    protected fun finalize() { close() }

    /**
     * The sandbox text runs through runString under the chunk name "=sandbox". Its rules only
     * cover scripts run after it in the same state.
     */
    companion object {
        /**
         * Sandbox Lua source applied after state creation.  Removes
         * dangerous stdlib entry points — file/process/debug primitives —
         * without breaking normal script behaviour.
         *
         * Stripped (set to nil): dofile, loadfile, os.{execute, exit,
         * rename, remove, getenv, tmpname}, package.{loadlib, cpath,
         * searchers}, io (whole library, including package.loaded.io),
         * debug.{debug, sethook, setlocal, setupvalue, upvaluejoin,
         * getupvalue, getregistry}.
         *
         * Kept (read-only or harmless): os.{time, date, clock, difftime},
         * pcall, xpcall, error, assert, type, tostring, tonumber,
         * string.*, table.*, math.*, utf8.*, debug.{getinfo,
         * traceback, ...}.
         */
        private const val SANDBOX_SOURCE = """
-- Disable dangerous stdlib entry points.  Anything we leave nil-able
-- a script can re-enable, but only after the sandbox runs — so we
-- run this BEFORE user scripts.

-- File I/O: entire io library gone
io = nil

-- OS facilities: keep date/time/clock, lose execute/exit/file ops
if os then
    os.execute = nil
    os.exit    = nil
    os.remove  = nil
    os.rename  = nil
    os.tmpname = nil
    os.getenv  = nil
    -- os.time, os.clock, os.date, os.difftime kept (read-only utilities)
end

-- Native library loading
if package then
    package.loadlib = nil
    package.cpath   = nil  -- can't search for .so / .dll any more
    package.searchers = nil
    -- require("io") would otherwise hand back the library from the cache
    if package.loaded then
        package.loaded.io = nil
    end
end

-- Debug hooks (let pcall/xpcall + traceback stay; remove the rest)
if debug then
    debug.debug    = nil
    debug.sethook  = nil
    debug.setlocal = nil
    debug.setupvalue = nil
    debug.upvaluejoin = nil
    -- upvalue / registry access would reach the original `load` and the
    -- module cache from inside the wrappers below
    debug.getupvalue  = nil
    debug.getregistry = nil
end

-- Off-disk script loading
dofile   = nil
loadfile = nil

-- Bytecode loading is dangerous (can hide malicious opcodes); restrict
-- `load` to text mode only.  We replace it with a wrapper that rejects
-- the 'b' (binary) and 'bt' modes.
local origLoad = load
load = function(chunk, chunkname, mode, env)
    if mode and (mode:find("b", 1, true)) then
        return nil, "[sandbox] binary loading disabled"
    end
    if env == nil then
        return origLoad(chunk, chunkname, "t")
    end
    return origLoad(chunk, chunkname, "t", env)
end

-- Lua 5.1 compat: `loadstring` was removed from the language in 5.2,
-- but Mudlet-era scripts (CK's `CK constant set`, etc.) still call it.
-- Alias it to the text-only sandboxed `load` wrapper above — same
-- safety properties, no bytecode, io/os already stripped.
loadstring = load
"""

        // ── Native methods (lifecycle) ─────────────────────────────────────

        @JvmStatic external fun nativeNewState(): Long
        @JvmStatic external fun nativeCloseState(ptr: Long)
        @JvmStatic external fun nativeRunString(ptr: Long, source: String, chunkName: String): String?
        @JvmStatic external fun nativeEval(ptr: Long, expression: String): String
        @JvmStatic external fun nativeLuaVersion(): String

        // ── Native methods (Kotlin integration) ────────────────────────────

        @JvmStatic external fun nativeRegisterCallback(
            ptr: Long, name: String, callbackId: Long
        )

        /**
         * A null value is passed straight through to native code.
         */
        @JvmStatic external fun nativeSetGlobalString(ptr: Long, name: String, value: String?)
        @JvmStatic external fun nativeSetGlobalLong(ptr: Long, name: String, value: Long)
        @JvmStatic external fun nativeSetGlobalDouble(ptr: Long, name: String, value: Double)
        @JvmStatic external fun nativeSetGlobalBoolean(ptr: Long, name: String, value: Boolean)

        @JvmStatic external fun nativeGetGlobalAsString(ptr: Long, name: String): String
        /**
         * The args array goes across as given, with each element marshalled by the native side.
         */
        @JvmStatic external fun nativeCallGlobal(ptr: Long, name: String, args: Array<out Any?>): Any?
    }
}
