package com.bravitix.client.lua54

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Installs the `mud` API (`send`, `note`, `msdp`, `vars`, `trigger`, `triggerRegex`, `alias`,
 * `timer`, `tick`, `cancel`), the Mudlet-style globals (`send`, `echo`/`cecho`, `tempTimer`,
 * `getVariable`/`setVariable`, `matches`, `registerAnonymousEventHandler`, `print`) and the
 * [ZSRuntime] on a [Lua54Engine], and drives its triggers, aliases, timers and events.
 *
 * The Lua functions live in a table inside the state; Kotlin keeps their ids, patterns and timer
 * futures. `mud.trigger` takes a Lua pattern, `mud.triggerRegex` a Java regex searched in the line,
 * `mud.alias` a Java regex matched against the whole command. Trigger handlers get the line and
 * the captures, alias handlers the captures; `matches` holds the matched text and the captures.
 *
 * [sendFn] gets the command text as written (no line ending). Every Lua call made here holds one
 * lock, so timers, lines, aliases and events never enter the state at the same time.
 */
class Lua54MudletShim(
    private val engine: Lua54Engine,
    private val sendFn: (String) -> Unit,
    private val noteFn: (String) -> Unit,
    private val msdpVars: Map<String, String>,
    private val userVars: MutableMap<String, in String>,
    private val timerExecutor: ScheduledExecutorService,
    dbPersistFile: File? = null,
    pluginsDirProvider: (() -> File?)? = null,
    reloadFn: (() -> Unit)? = null,
    private val zsPersistFn: ((String) -> Unit)? = null,
    private val zsRestoreFn: (() -> String?)? = null,
) : AutoCloseable {

    /** [regex] is null for a Lua-pattern trigger, whose matching happens in Lua. */
    private class Handler(val id: Long, val pattern: String, val regex: Regex?)

    private val triggers = CopyOnWriteArrayList<Handler>()
    private val aliases = CopyOnWriteArrayList<Handler>()
    private val timers = ConcurrentHashMap<Long, ScheduledFuture<*>>()
    private val nextId = AtomicLong(1)
    private val lock = ReentrantLock()
    @Volatile private var closed = false

    /** Registers the callbacks and runs the Lua side. Returns null, or the error text. */
    fun install(): String? = lock.withLock {
        engine.register("mud.send") { a -> a.getOrNull(0)?.let { sendFn(it.toString()) }; null }
        engine.register("mud.note") { a -> noteFn(a.getOrNull(0)?.toString() ?: ""); null }
        engine.register("mud.msdp") { a -> a.getOrNull(0)?.let { msdpVars[it.toString()] } }
        engine.register("mud._varGet") { a -> userVars[a[0].toString()]?.toString() }
        engine.register("mud._varSet") { a ->
            val key = a[0].toString()
            val value = a.getOrNull(1)
            if (value == null) userVars.remove(key) else userVars[key] = value.toString()
            null
        }
        engine.register("mud._add") { a -> addHandler(a[0].toString(), a[1].toString()) }
        engine.register("mud._timer") { a -> schedule((a[0] as Number).toDouble(), a[1] == true) }
        engine.register("mud._cancel") { a ->
            (a.getOrNull(0) as? Number)?.let { timers.remove(it.toLong())?.cancel(false) }
            null
        }
        engine.register("mud._zsPersist") { a -> a.getOrNull(0)?.let { zsPersistFn?.invoke(it.toString()) }; null }
        engine.register("cecho") { a -> noteFn(COLOR_TAG.replace(a.getOrNull(0)?.toString() ?: "", "")); null }
        engine.runString(PRELUDE, "=mudlet-shim")?.let { return it }
        engine.runString(ZSRuntime.SOURCE, "=ZSRuntime")?.let { return it }
        // Restored before any plugin runs, so bundles that nil-guard their seeds keep these values.
        val blob = runCatching { zsRestoreFn?.invoke() }.getOrNull()
        if (!blob.isNullOrEmpty()) engine.callGlobal("_zsRestore", blob)
        null
    }

    fun runStringSync(source: String, chunkName: String): String? =
        lock.withLock { engine.runString(source, chunkName) }

    /** Runs every trigger, in the order they were added, against one line of output. */
    fun dispatchLine(line: String) = lock.withLock {
        for (t in triggers) {
            val re = t.regex
            if (re == null) {
                call("_shimFind", t.id, line)
                continue
            }
            val m = match(re, line, t.pattern, whole = false) ?: continue
            call("_shimTrigger", t.id, line, m.value, *captures(m))
        }
    }

    /** True when an alias matched the whole (trimmed) command and ran. */
    fun tryAlias(input: String): Boolean {
        val text = input.trim()
        if (text.isEmpty()) return false
        lock.withLock {
            for (a in aliases) {
                val m = match(a.regex ?: continue, text, a.pattern, whole = true) ?: continue
                call("_shimAlias", a.id, text, *captures(m))
                return true
            }
        }
        return false
    }

    /** Calls each handler registered for [name] with the event name and [args]. */
    fun dispatchEvent(name: String, vararg args: String) = call("_shimEvent", name, *args)

    fun triggerCount(): Int = triggers.size
    fun aliasCount(): Int = aliases.size
    fun timerCount(): Int = timers.size

    /** Drops every trigger, alias, timer and event handler; Lua globals (and ZS state) stay. */
    fun resetHandlers() = lock.withLock {
        triggers.clear()
        aliases.clear()
        for (f in timers.values) f.cancel(false)
        timers.clear()
        if (!closed) engine.runString("_shimReset()", "=reset")
    }

    override fun close() {
        lock.withLock {
            if (closed) return
            // The debounced ZS write is a timer that is about to be cancelled: write it now.
            runCatching { engine.runString("if ZS and ZS._flushPending then ZS._flush() end", "=close") }
            runCatching { resetHandlers() }
            closed = true
        }
    }

    private fun addHandler(kind: String, pattern: String): Long? {
        val regex = if (kind == "trigger") null else try {
            Regex(pattern)
        } catch (e: Exception) {
            noteFn("[Lua] bad $kind pattern '$pattern': ${e.message}")
            return null
        }
        val h = Handler(nextId.getAndIncrement(), pattern, regex)
        if (kind == "alias") aliases += h else triggers += h
        return h.id
    }

    private fun schedule(seconds: Double, repeating: Boolean): Long? {
        val id = nextId.getAndIncrement()
        val ms = (seconds * 1000).toLong().coerceAtLeast(0)
        // The task needs the state, which the registering Lua call holds until it returns, so the
        // future is stored before a one-shot timer can remove it.
        val task = Runnable {
            runCatching { call("_shimTimer", id, !repeating) }
            if (!repeating) timers.remove(id)
        }
        timers[id] = try {
            if (repeating) timerExecutor.scheduleAtFixedRate(task, ms, ms, TimeUnit.MILLISECONDS)
            else timerExecutor.schedule(task, ms, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            return null
        }
        return id
    }

    /** Calls a Lua entry point of [PRELUDE]; they return nothing, so a String is an error. */
    private fun call(fn: String, vararg args: Any?) {
        lock.withLock {
            if (closed) return
            val r = engine.callGlobal(fn, *args)
            if (r is String) noteFn(r)
        }
    }

    private fun match(re: Regex, text: String, pattern: String, whole: Boolean): MatchResult? = try {
        val seq = DeadlineCharSequence(text, System.nanoTime() + REGEX_BUDGET_NS)
        if (whole) re.matchEntire(seq) else re.find(seq)
    } catch (e: RegexDeadline) {
        noteFn("[Lua] regex '$pattern' gave up on a line after ${REGEX_BUDGET_NS / 1_000_000} ms")
        null
    }

    private fun captures(m: MatchResult): Array<Any?> = m.groups.drop(1).map { it?.value }.toTypedArray()

    private companion object {
        const val REGEX_BUDGET_NS = 50_000_000L

        /** Mudlet colour tags: `<red>`, `<reset>`, `<#ff0000>`, `<255,0,0>`. */
        val COLOR_TAG = Regex("""<[a-zA-Z0-9,#_ ]+>""")

        /** Lua side: the handler functions by id, the API over the `mud._*` callbacks, and the
         *  `_shim*` entry points the Kotlin side calls. */
        const val PRELUDE = """
local find, pack, unpack, concat = string.find, table.pack, table.unpack, table.concat
local add, timer, cancel, varGet, varSet = mud._add, mud._timer, mud._cancel, mud._varGet, mud._varSet
local fns, pats, events = {}, {}, {}

local function run(fn, ...)
    local ok, err = pcall(fn, ...)
    if not ok then mud.note("[Lua] " .. tostring(err)) end
end

local function register(kind, pattern, fn)
    if type(fn) ~= "function" then error(kind .. ": function expected as argument 2", 3) end
    pattern = tostring(pattern)
    if kind == "trigger" then
        local ok, err = pcall(find, "", pattern)
        if not ok then
            mud.note("[Lua] bad trigger pattern '" .. pattern .. "': " .. tostring(err))
            return nil
        end
    end
    local id = add(kind, pattern)
    if id then fns[id], pats[id] = fn, pattern end
    return id
end

local function schedule(seconds, fn, repeating)
    if type(fn) ~= "function" then error("timer: function expected as argument 2", 3) end
    local id = timer(tonumber(seconds) or 0, repeating)
    if id then fns[id] = fn end
    return id
end

function mud.trigger(pattern, fn) return register("trigger", pattern, fn) end
function mud.triggerRegex(pattern, fn) return register("regex", pattern, fn) end
function mud.alias(pattern, fn) return register("alias", pattern, fn) end
function mud.timer(seconds, fn) return schedule(seconds, fn, false) end
function mud.tick(seconds, fn) return schedule(seconds, fn, true) end
function mud.cancel(id) fns[id] = nil; cancel(id) end
mud.vars = setmetatable({}, {
    __index = function(_, k) return varGet(tostring(k)) end,
    __newindex = function(_, k, v) varSet(tostring(k), v ~= nil and tostring(v) or nil) end,
})

send = mud.send
echo, decho, hecho, display = cecho, cecho, cecho, cecho
function tempTimer(seconds, fn) return schedule(seconds, fn, false) end
function getVariable(name) return varGet(tostring(name)) end
function setVariable(name, value) mud.vars[name] = value end
function registerAnonymousEventHandler(name, fn)
    if type(fn) ~= "function" then error("registerAnonymousEventHandler: function expected", 2) end
    local list = events[name] or {}
    events[name] = list
    list[#list + 1] = fn
    return #list
end
function print(...)
    local t = pack(...)
    for i = 1, t.n do t[i] = tostring(t[i]) end
    mud.note(concat(t, "\t", 1, t.n))
end

function _shimFind(id, line)
    local fn = fns[id]
    if not fn then return end
    local r = pack(find(line, pats[id]))
    if r[1] == nil then return end
    matches = { line:sub(r[1], r[2]), unpack(r, 3, r.n) }
    run(fn, line, unpack(r, 3, r.n))
end
function _shimTrigger(id, line, whole, ...)
    local fn = fns[id]
    if not fn then return end
    matches = { whole, ... }
    run(fn, line, ...)
end
function _shimAlias(id, input, ...)
    local fn = fns[id]
    if not fn then return end
    matches = { input, ... }
    run(fn, ...)
end
function _shimTimer(id, once)
    local fn = fns[id]
    if once then fns[id] = nil end
    if fn then run(fn) end
end
function _shimEvent(name, ...)
    for _, fn in ipairs(events[name] or {}) do run(fn, name, ...) end
end
function _shimReset() fns, pats, events = {}, {}, {} end
"""
    }
}
