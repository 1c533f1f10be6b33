package com.bravitix.client

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import org.luaj.vm2.Globals
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaFunction
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

/**
 * Embedded-Lua scripting engine for BraviTix, built on LuaJ.  Implements `PluginEngine`.
 *
 * Scripts reach the app through the `mud` API table (`send`, `note`, `msdp`, `vars`, `trigger`,
 * `alias`, `timer`, `tick`, `cancel`).  Layered on top:
 *
 *   1. A **Mudlet-compatible shim**: Mudlet-named globals — `send()`, `echo()`,
 *      `tempTimer(secs, fn)`, `tempTrigger()`, `enableTrigger(name)`, `disableTrigger(name)`,
 *      `killTrigger(name)`, `getVariable(name)`, `setVariable(name, value)`, `expandAlias(cmd)` —
 *      so plugins written against Mudlet's API load without rewriting.  The `mud.*` surface
 *      still works too; this is purely an additional surface.
 *   2. **`gmcp.*`** — GMCP-style paths such as `gmcp.Char.Vitals.hp` read from the MSDP table.
 *   3. **`require("moduleName")` support** — each name gets a cached stub module table whose
 *      unknown keys resolve to further stub tables, so plugins that load external Mudlet modules
 *      don't fail at load time.  The Geyser GUI is explicitly unsupported.
 *
 * Not in scope (stubbed or refused): `feedTriggers`, `raiseEvent`, `tempButton`,
 * `tempColorTrigger`, `selectString`, `moveCursor`, `replace`, `deleteLine`, `insertText`,
 * `cinsertText`, `loadstring`, `load`, `loadfile`, `dofile`, Geyser.*.
 *
 * Lua runs in sandboxed globals (no `io`, `os`, `package.loadlib`) and everything a script
 * installs (triggers, aliases, timers) is tagged with the file it came from.
 *
 * @param msdp current MSDP snapshot from the game — used by mud.msdp and gmcp.*.
 */
class LuaEngine(
    private val sendFn: (String) -> Unit,
    private val noteFn: (String) -> Unit,
    private val msdp: Map<String, String>,
    private val vars: MutableMap<String, String>,
    private val executor: ScheduledExecutorService,
    private val uiHandler: MainHandler,
) : PluginEngine {

    /**
     * These counts read the live registries at call time.
     */
    override val triggerCount: Int get() = triggers.size
    override val aliasCount: Int get() = aliases.size
    override val timerCount: Int get() = timers.size

    data class LuaTrigger(
        val id: Long,
        val pattern: String,
        val callback: LuaFunction,
        val sourceFile: String,
        val name: String? = null,  // optional name (for enable/disable/kill by name)
        @Volatile var enabled: Boolean = true,  // toggled by enableTrigger/disableTrigger
    )

    data class LuaAlias(
        val id: Long,
        val name: String,
        val callback: LuaFunction,
        val sourceFile: String,
    )

    data class LuaTimer(
        val id: Long,
        val intervalMs: Long,
        val repeating: Boolean,
        val future: ScheduledFuture<*>,
        val sourceFile: String,
    )

    val triggers = CopyOnWriteArrayList<LuaTrigger>()
    val aliases = CopyOnWriteArrayList<LuaAlias>()
    val timers = CopyOnWriteArrayList<LuaTimer>()
    private val nextId = AtomicLong(1)

    @Volatile private var currentSourceFile: String = "(repl)"

    /**
     * This property initializer runs before the init block, so the shim installed there overwrites
     * the require, dofile and loadfile entries that were nil'd in buildSandboxedGlobals.
     */
    private val globals: Globals = buildSandboxedGlobals()
    private val matchFn: LuaValue

    init {
        installMudTable(globals)
        installMudletShim(globals)
        // Captured once, before any plugin runs, so a script that reassigns string.match later
        // does not change how patterns are checked or matched here.
        matchFn = globals.get("string").get("match")
    }

    // ── setup ──────────────────────────────────────────────────────────────

    private fun buildSandboxedGlobals(): Globals {
        val g = org.luaj.vm2.Globals()
        g.load(org.luaj.vm2.lib.jse.JseBaseLib())
        g.load(org.luaj.vm2.lib.PackageLib())
        g.load(org.luaj.vm2.lib.Bit32Lib())
        g.load(org.luaj.vm2.lib.TableLib())
        g.load(org.luaj.vm2.lib.StringLib())
        g.load(org.luaj.vm2.lib.jse.JseMathLib())
        g.load(org.luaj.vm2.lib.CoroutineLib())
        // Installing the compiler is what lets globals.load accept source text.
        org.luaj.vm2.compiler.LuaC.install(g)

        // Strip dangerous globals.  OsLib/IoLib/LuajavaLib are never loaded, so they're simply
        // absent.  PackageLib ships `package.loadlib`, `package.searchers` and
        // `package.searchpath`, which can load code from outside the sandbox, so null them, and
        // remove the file/module loaders from the globals as well.
        g.get("package").let { pkg ->
            if (!pkg.isnil()) {
                pkg.set("loadlib", LuaValue.NIL)
                pkg.set("searchers", LuaValue.NIL)
                pkg.set("searchpath", LuaValue.NIL)
                // package.path / cpath stay — they're just strings, no risk by themselves.
            }
        }
        // These are replaced later by installMudletShim: require with the stub-module loader, and
        // dofile and loadfile with functions that raise errors.
        g.set("require", LuaValue.NIL)
        g.set("dofile", LuaValue.NIL)
        g.set("loadfile", LuaValue.NIL)

        // Route print through note() so plugin output ends up in the terminal echo, not
        // System.out.
        g.set("print", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val buf = StringBuilder()
                // Arguments are joined with tabs, as in standard Lua print. A call with no
                // arguments notes an empty line.
                for (i in 1..args.narg()) {
                    if (i > 1) buf.append('\t')
                    buf.append(args.arg(i).tojstring())
                }
                noteFn(buf.toString())
                return LuaValue.NONE
            }
        })
        return g
    }

    private fun installMudTable(g: Globals) {
        val mud = LuaTable()
        mud.set("send", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                sendLine(args.checkjstring(1))
                return LuaValue.NONE
            }
        })
        mud.set("note", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                noteFn(args.checkjstring(1))
                return LuaValue.NONE
            }
        })
        mud.set("msdp", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val key = args.checkjstring(1)
                val v = msdp[key]
                // An absent key yields nil, not an empty string.
                return if (v == null) LuaValue.NIL else LuaValue.valueOf(v)
            }
        })

        // mud.vars is a metatable-backed proxy: mud.vars.name = "Foo" stores; mud.vars.name reads.
        val varsProxy = LuaTable()
        val meta = LuaTable()
        meta.set("__index", object : org.luaj.vm2.lib.TwoArgFunction() {
            override fun call(t: LuaValue, key: LuaValue): LuaValue {
                // Keys go through tojstring, so mud.vars[1] and mud.vars["1"] name the same entry.
                val v = vars[key.tojstring()] ?: return LuaValue.NIL
                return LuaValue.valueOf(v)
            }
        })
        meta.set("__newindex", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val key = args.arg(2).tojstring()
                val value = args.arg(3)
                // Assigning nil deletes the entry. Any other value is stored as its string form,
                // so after mud.vars.x = 5, reading it back gives "5".
                if (value.isnil()) vars.remove(key) else vars[key] = value.tojstring()
                return LuaValue.NONE
            }
        })
        varsProxy.setmetatable(meta)
        mud.set("vars", varsProxy)

        mud.set("trigger", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val pattern = args.checkjstring(1)
                val callback = args.checkfunction(2)
                // A nil third argument is treated the same as no name.
                val name = if (args.narg() >= 3 && !args.arg(3).isnil()) args.checkjstring(3) else null
                // Compile the pattern eagerly by trying a no-op match so we can surface a clear
                // error at registration time instead of failing on first line.
                try {
                    // Matching the empty string forces the pattern to be parsed, so errors the
                    // empty subject reaches surface here. The caller then gets nil instead of an
                    // id.
                    matchFn.invoke(LuaValue.varargsOf(LuaValue.valueOf(""), LuaValue.valueOf(pattern)))
                } catch (e: Throwable) {
                    noteFn("[Lua] bad trigger pattern '$pattern': ${e.message}")
                    return LuaValue.NIL
                }
                // One counter serves triggers, aliases and timers, so an id is unique across all
                // three kinds.
                val id = nextId.getAndIncrement()
                triggers.add(LuaTrigger(id, pattern, callback, currentSourceFile, name))
                // Returned as a double because Lua 5.2 numbers are doubles. Ids stay exact up to
                // 2^53.
                return LuaValue.valueOf(id.toDouble())
            }
        })

        mud.set("alias", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val name = args.checkjstring(1)
                val callback = args.checkfunction(2)
                val id = nextId.getAndIncrement()
                aliases.add(LuaAlias(id, name, callback, currentSourceFile))
                return LuaValue.valueOf(id.toDouble())
            }
        })

        mud.set("timer", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val intervalSec = args.checkdouble(1)
                val callback = args.checkfunction(2)
                return LuaValue.valueOf(scheduleTimer(intervalSec, callback, repeating = false).toDouble())
            }
        })

        mud.set("tick", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val intervalSec = args.checkdouble(1)
                val callback = args.checkfunction(2)
                return LuaValue.valueOf(scheduleTimer(intervalSec, callback, repeating = true).toDouble())
            }
        })

        mud.set("cancel", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val id = args.checklong(1)
                cancelTimer(id)
                return LuaValue.NONE
            }
        })

        g.set("mud", mud)
    }

    // ── timer plumbing ─────────────────────────────────────────────────────

    private fun scheduleTimer(intervalSec: Double, fn: LuaFunction, repeating: Boolean): Long {
        val id = nextId.getAndIncrement()
        // Seconds become whole milliseconds: 0.5 gives 500 and 0.0004 gives 0, while negative
        // values clamp to 0. For repeating timers the same value is also the period.
        val delayMs = (intervalSec * 1000).toLong().coerceAtLeast(0)
        // Captured now because runFile resets currentSourceFile to "(repl)" in its finally block,
        // before the timer ever fires.
        val source = currentSourceFile
        val runnable = Runnable {
            try {
                // Every exception is caught here. An exception escaping a scheduleAtFixedRate task
                // would suppress all later runs of that timer.
                fn.call()
            } catch (e: LuaError) {
                noteFn("[Lua] timer error in $source: ${e.message}")
            } catch (e: Throwable) {
                noteFn("[Lua] timer crash in $source: ${e.message}")
            }
        }
        val future: ScheduledFuture<*> = try {
            if (repeating) {
                executor.scheduleAtFixedRate(runnable, delayMs, delayMs, TimeUnit.MILLISECONDS)
            } else {
                executor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS)
            }
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            // Executor already shut down — refuse silently.
            return -1
        } catch (e: IllegalArgumentException) {
            // A repeating timer under one millisecond has no valid period — refused the same way.
            return -1
        }
        // Entries leave this list only through cancelTimer or reset, so a one-shot timer that has
        // fired still counts in timerCount.
        timers.add(LuaTimer(id, delayMs, repeating, future, source))
        return id
    }

    fun cancelTimer(id: Long) {
        // An unknown id, including a trigger or alias id, is a no-op.
        val t = timers.firstOrNull { it.id == id } ?: return
        // Passing false lets a callback that is already running finish. It only stops future runs.
        t.future.cancel(false)
        timers.remove(t)
    }

    // ── public surface ─────────────────────────────────────────────────────

    /**
     * Run a block of Lua source (a plugin file's contents).  Returns null on success, or an error
     * message on compile/runtime failure.  The given source-file tag is attached to everything
     * the script installs (triggers, aliases, timers).
     */
    override fun runFile(source: String, fileName: String): String? {
        // Set before load so that everything the chunk registers while running is tagged with this
        // file.
        currentSourceFile = fileName
        // Strip Lua 5.4 `<const>` / `<close>` local annotations, which the LuaJ 5.2 parser
        // rejects: `local f <close> = ...` becomes `local f = ...`.
        val patched = source
            .replace(Regex("""(\blocal\s+\w+(?:\s*,\s*\w+)*)\s*<\s*const\s*>"""), "$1")
            .replace(Regex("""(\blocal\s+\w+(?:\s*,\s*\w+)*)\s*<\s*close\s*>"""), "$1")
        try {
            val chunk = globals.load(patched, fileName)
            chunk.call()
            return null
        } catch (e: org.luaj.vm2.LuaError) {
            // Lua 5.3+/5.4 syntax can make the parser fail with a message mentioning
            // NullPointerException or CompileState.pushfstring, which is unhelpful to plugin
            // authors — give them real guidance with a concrete next action instead.
            val msg = e.message.orEmpty()
            return if (msg.contains("NullPointerException") || msg.contains("CompileState.pushfstring")) {
                "[Lua] $fileName uses Lua 5.3+/5.4 syntax not supported by the embedded LuaJ 5.2 " +
                "engine — script disabled.  Common culprits: `<const>`/`<close>` annotations, " +
                "integer ops `//` `&` `|` `~` `<<` `>>`, f\"...{x}...\" templates, or `goto` in " +
                "unusual positions.  Consider editing the file to remove these features, or " +
                "wait for the Cobalt upgrade."
            } else {
                "[Lua] $msg"
            }
        } catch (e: NullPointerException) {
            // Bare NPE escaping the embedded engine — point at the same fix.
            return "[Lua] $fileName: parser NPE — likely unsupported Lua 5.3+/5.4 syntax. " +
                   "Detail: ${e.message ?: "(none)"}"
        } catch (e: Throwable) {
            // Falls back to the exception class name when there is no message.
            return "[Lua] crash: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Always reset, even after an error, so later REPL registrations are not attributed to
            // this file.
            currentSourceFile = "(repl)"
        }
    }

    /** Run a single line of Lua (REPL).  Returns null on success, else error message. */
    fun runExpression(source: String): String? {
        currentSourceFile = "(repl)"
        return try {
            val chunk = globals.load(source, "(repl)")
            chunk.call()
            null
        } catch (e: org.luaj.vm2.LuaError) {
            "[Lua] ${e.message}"
        } catch (e: Throwable) {
            "[Lua] crash: ${e.message}"
        }
    }

    /**
     * Run all enabled triggers against a line of text.  Patterns use Lua's string pattern syntax
     * (plain substrings work).
     *
     * For each trigger whose pattern matches, the callback receives:
     *   - arg1: the whole line
     *   - arg2...N: captures from the pattern
     *
     * Additionally, the top-level global `matches` is a table holding the matched text followed
     * by the captures, so legacy plugin code can read it either way.
     */
    override fun runTriggers(line: String) {
        if (triggers.isEmpty()) return
        val jLine = LuaValue.valueOf(line)
        // Looked up on every call because scripts share these globals and may replace or remove
        // string.find. A nil result switches to the match fallback below.
        val findFn: LuaValue = try { globals.get("string").get("find") } catch (_: Throwable) { LuaValue.NIL }
        // Iterating a CopyOnWriteArrayList walks a snapshot. Triggers added, disabled-by-removal
        // or killed by a callback during this pass do not change which triggers this pass visits.
        for (t in triggers) {
            if (!t.enabled) continue
            // Prefer string.find(line, pattern) so the matched span is known; fall back to
            // string.match when find is unavailable.
            val result: Varargs = try {
                if (findFn.isnil()) {
                    // Fallback: string.match returns the match (or its captures) directly.
                    matchFn.invoke(LuaValue.varargsOf(jLine, LuaValue.valueOf(t.pattern)))
                } else {
                    findFn.invoke(LuaValue.varargsOf(jLine, LuaValue.valueOf(t.pattern)))
                }
            } catch (e: Throwable) {
                noteFn("[Lua] pattern error in ${t.sourceFile} ('${t.pattern}'): ${e.message}")
                continue
            }
            if (result.narg() == 0 || result.arg(1).isnil()) continue

            // Normalize into matchText + nCaptures.  string.find returns
            //   start, end, capture1, capture2, ...
            // while string.match returns the match or its captures.
            val (matchedText, nCaptures, captureBase) = if (findFn.isnil()) {
                val s = result.arg(1).tojstring()
                // string.match returns the whole match when the pattern has no captures, so
                // matches[2] then repeats matches[1]. With captures, the first return value is the
                // first capture, not the full match.
                Triple(s, result.narg(), 1)
            } else {
                // find returns start/end + captures; replay our own extraction via substr
                val startIdx = result.arg(1).optint(1)
                // string.find reports a 1-based inclusive span, so it maps to substring(start - 1,
                // end). For example, "You hit" with pattern "hit" gives 5, 7, which becomes
                // substring(4, 7) = "hit". An empty match such as 1, 0 fails the range check, so
                // the whole line is used instead. When the end index is missing, it defaults to
                // the start.
                val endIdx = result.arg(2).optint(startIdx)
                val text = if (startIdx in 1..line.length && startIdx <= endIdx && endIdx <= line.length)
                    line.substring(startIdx - 1, endIdx) else line
                // With no captures, find returns only start and end, so nCaptures is 0 and the
                // captures would begin at result argument 3.
                Triple(text, result.narg() - 2, 3)
            }

            val matches = LuaTable()
            matches.set(1, LuaValue.valueOf(matchedText))
            for (i in 0 until nCaptures) matches.set(i + 2, result.arg(captureBase + i))
            // Overwritten for each matching trigger and left in place afterwards, so a callback
            // sees only its own match.
            globals.set("matches", matches)

            try {
                val callArgs = mutableListOf<LuaValue>()
                // The callback gets the whole line first, while the matches table starts with the
                // matched span. The two differ whenever the pattern matches only part of the line.
                callArgs.add(jLine)  // first arg = the whole line
                for (i in 0 until nCaptures) callArgs.add(result.arg(captureBase + i))
                t.callback.invoke(LuaValue.varargsOf(callArgs.toTypedArray()))
            } catch (e: org.luaj.vm2.LuaError) {
                noteFn("[Lua] trigger error in ${t.sourceFile}: ${e.message}")
            } catch (e: Throwable) {
                noteFn("[Lua] trigger crash in ${t.sourceFile}: ${e.message}")
            }
        }
    }

    /**
     * Try to match user input against a Lua alias.  Returns true if a Lua alias handled it.
     */
    override fun tryAlias(input: String): Boolean {
        val trimmed = input.trim()
        // Blank input never reaches an alias.
        if (trimmed.isEmpty()) return false
        // The input is split at the first space only. For example, "  heal bob now " gives name
        // "heal" and args "bob now".
        val spaceIdx = trimmed.indexOf(' ')
        val name = if (spaceIdx < 0) trimmed else trimmed.substring(0, spaceIdx)
        val args = if (spaceIdx < 0) "" else trimmed.substring(spaceIdx + 1)
        // The name must match exactly, including case. With duplicate names, the earliest
        // registered alias wins.
        val alias = aliases.firstOrNull { it.name == name } ?: return false
        try {
            alias.callback.invoke(LuaValue.valueOf(args))
        } catch (e: org.luaj.vm2.LuaError) {
            noteFn("[Lua] alias error in ${alias.sourceFile}: ${e.message}")
        } catch (e: Throwable) {
            noteFn("[Lua] alias crash in ${alias.sourceFile}: ${e.message}")
        }
        // Returns true even when the callback failed, so the input counts as handled.
        return true
    }

    override fun reset() {
        // Only the three registries are cleared. Lua globals, vars, stub warnings and require's
        // module cache survive a reset.
        triggers.clear()
        aliases.clear()
        for (t in timers) t.future.cancel(false)
        timers.clear()
    }

    /** Drop all triggers and aliases and cancel all timers. */
    override fun shutdown() {
        reset()
    }

    // ── Mudlet-compatibility shim ───────────────────────────────────────────
    //
    // The functions below wire Mudlet's most-used Lua surface onto BraviTix's existing mud.* engine
    // so plugins written for Mudlet can drop in unchanged.  This extends — it does NOT replace —
    // the existing mud.* table.
    //
    // Unsupported:
    //   • feedTriggers, raiseEvent, tempButton, tempColorTrigger — no-op stubs that warn once.
    //   • selectString, moveCursor, replace, deleteLine, insertText, cinsertText, loadstring,
    //     load, loadfile, dofile — calling them raises an error.
    //   • Geyser.* — any access raises an error.
    //   • require("SomeModule") returns a stub table so plugins that load external modules don't
    //     blow up; the actual modules just won't do anything.

    /** Notify the plugin author once per missing API.  Re-log noise on every call
     *  drowns out genuine script output in the terminal. */
    private val stubWarned = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private fun warnStubOnce(name: String) {
        // add returns true only on first insertion, so each name warns once for the life of the
        // engine.
        if (stubWarned.add(name)) {
            noteFn("[Lua] Mudlet API '$name' is stubbed — call succeeded but did nothing.")
        }
    }

    /**
     * The GMCP-style path → MSDP key mapping.  Telemetry arrives as MSDP; we present it through
     * familiar GMCP-style paths so Mudlet plugin code that uses `gmcp.Char.Vitals.hp` works
     * without rewriting.
     */
    private val gmcpToMsdp: Map<String, String> = mapOf(
        "Char.Vitals.hp"        to "HEALTH",
        "Char.Vitals.maxhp"     to "HEALTH_MAX",
        "Char.Vitals.mp"        to "MANA",
        "Char.Vitals.maxmp"     to "MANA_MAX",
        "Char.Vitals.sp"        to "STAMINA",
        "Char.Vitals.maxsp"     to "STAMINA_MAX",
        "Char.Status.level"     to "LEVEL",
        "Char.Status.opponent"  to "OPPONENT_NAME",
        "Char.Base.name"        to "CHARACTER_NAME",
        "Room.Info.name"        to "ROOM_NAME",
        "Room.Info.vnum"        to "ROOM_VNUM",
        "Room.Info.area"        to "AREA_NAME",
    )

    /**
     * Send a command line to the MUD.  Backs `mud.send()`, the top-level `send()`,
     * `expandAlias()` and module `safeSend()`.
     */
    private fun sendLine(cmd: String) {
        // Ensure the trailing CRLF the MUD expects for line dispatch.
        val out = if (cmd.endsWith("\n")) cmd else "$cmd\r\n"
        // For example, send("look") emits "look\r\n". A command already ending in "\n" is sent
        // unchanged, without an added "\r".
        sendFn(out)
    }

    /** Mudlet's color-tag syntax: `<red>`, `<yellow>`, `<reset>`, RGB hex like `<#ff0000>`. */
    private val mudletColorTagRe = Regex("""<[a-zA-Z0-9,#_ ]+>""")

    /** Strip Mudlet `<color>` tag spans before passing to note().  We don't render colour from
     *  these; we just want the prose to read cleanly in the terminal echo. */
    private fun stripMudletColorTags(text: String): String = mudletColorTagRe.replace(text, "")

    /** Look up a GMCP-style path against the live MSDP snapshot. */
    private fun gmcpLookup(path: String): String? {
        // A mapped path whose MSDP key is absent returns null, the same as an unmapped path.
        gmcpToMsdp[path]?.let { return msdp[it] }
        return null
    }

    /**
     * Wire the Mudlet shim onto [g]'s globals.  Called once at engine init.
     */
    private fun installMudletShim(g: Globals) {
        // ── send() — alias for mud.send ─────────────────────────────────────
        g.set("send", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                sendLine(args.checkjstring(1))
                return LuaValue.NONE
            }
        })

        // ── echo / cecho / decho / hecho / display — color-tag-stripping note() ──
        val echoFn = object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                noteFn(stripMudletColorTags(args.checkjstring(1)))
                return LuaValue.NONE
            }
        }
        g.set("echo", echoFn)
        g.set("cecho", echoFn)   // Mudlet's colorized echo — strip color, print the prose.
        g.set("decho", echoFn)
        g.set("hecho", echoFn)
        g.set("display", echoFn)

        // ── tempTimer(secs, fn) — Mudlet's tempTimer signature ──────────────
        // Only the Lua-function form is accepted; the code-as-string form raises an error that
        // tells the author how to rewrite the call.
        g.set("tempTimer", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val seconds = args.checkdouble(1)
                val fn = args.arg(2)
                if (!fn.isfunction()) {
                    // seconds.toLong truncates, so tempTimer(2.5, "...") suggests tempTimer(2,
                    // ...).
                    throw LuaError("tempTimer: code-as-string form not supported in BraviTix's sandbox. Rewrite as: tempTimer(" + seconds.toLong() + ", function() ... end). See SCRIPTING_REFERENCE.md 'Mudlet compatibility'.")
                }
                return LuaValue.valueOf(scheduleTimer(seconds, fn.checkfunction(), repeating = false).toDouble())
            }
        })

        // ── tempTrigger(pattern, fn) / tempRegexTrigger ─────────────────────
        val tempTriggerFn = object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val pattern = args.checkjstring(1)
                val fnArg = args.arg(2)
                if (!fnArg.isfunction()) {
                    throw LuaError("tempTrigger: code-as-string form not supported in BraviTix's sandbox. Rewrite as: tempTrigger(\"" + pattern + "\", function() ... end). See SCRIPTING_REFERENCE.md 'Mudlet compatibility'.")
                }
                val id = nextId.getAndIncrement()
                // Unlike mud.trigger, the pattern is not test-matched here, so a bad pattern is
                // only reported by runTriggers. No name is stored, so the by-name enable, disable
                // and kill functions never reach these triggers.
                triggers.add(LuaTrigger(id, pattern, fnArg.checkfunction(), currentSourceFile))
                return LuaValue.valueOf(id.toDouble())
            }
        }
        g.set("tempTrigger", tempTriggerFn)
        g.set("tempRegexTrigger", tempTriggerFn)

        // ── enableTrigger / disableTrigger / killTrigger — by name ──────────
        g.set("enableTrigger", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val name = args.checkjstring(1)
                // Every trigger with this name is toggled. An unknown name changes nothing. The
                // field is @Volatile so the change is visible to runTriggers on other threads.
                for (t in triggers) if (t.name == name) t.enabled = true
                return LuaValue.NONE
            }
        })
        g.set("disableTrigger", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val name = args.checkjstring(1)
                for (t in triggers) if (t.name == name) t.enabled = false
                return LuaValue.NONE
            }
        })
        g.set("killTrigger", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val name = args.checkjstring(1)
                // Removes every trigger with this name. This is safe while runTriggers is
                // iterating, because of the copy-on-write list.
                triggers.removeAll { it.name == name }
                return LuaValue.NONE
            }
        })

        // ── getVariable / setVariable — treat `vars` as flat KV ─────────────
        g.set("getVariable", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val k = args.checkjstring(1)
                // Reads the same map as mud.vars, so values set either way are visible through
                // both.
                return vars[k]?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL
            }
        })
        g.set("setVariable", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                val k = args.checkjstring(1)
                val v = args.arg(2)
                if (v.isnil()) vars.remove(k) else vars[k] = v.tojstring()
                return LuaValue.NONE
            }
        })

        // ── expandAlias(cmd) — no alias expansion here; the command is sent as-is ──
        g.set("expandAlias", object : org.luaj.vm2.lib.VarArgFunction() {
            override fun invoke(args: Varargs): Varargs {
                sendLine(args.checkjstring(1))
                return LuaValue.NONE
            }
        })

        // ── gmcp.* — table-backed proxy translating GMCP paths to MSDP values ──
        g.set("gmcp", buildGmcpRoot())

        // ── feedTriggers / raiseEvent / tempButton / tempColorTrigger — stubs that warn once ──
        for (n in listOf("feedTriggers", "raiseEvent",
                         "tempButton", "tempColorTrigger")) {
            g.set(n, object : org.luaj.vm2.lib.VarArgFunction() {
                override fun invoke(args: Varargs): Varargs {
                    // Each closure captures its own n, so the warning names the function that was
                    // called.
                    warnStubOnce(n)
                    return LuaValue.NONE
                }
            })
        }

        // ── Mudlet text-surface APIs and code-from-string loaders ───────────
        // The text-surface calls need Mudlet's line-buffer model; the loaders would run code
        // from strings.  Calling any of them raises an error.
        for (n in listOf("selectString", "moveCursor", "replace", "deleteLine",
                         "insertText", "cinsertText",
                         "loadstring", "load", "loadfile", "dofile")) {
            g.set(n, object : org.luaj.vm2.lib.VarArgFunction() {
                override fun invoke(args: Varargs): Varargs {
                    // Refuse loudly so the script author knows immediately rather than
                    // silently failing on first use.
                    throw LuaError("$n is not supported in BraviTix's Lua sandbox. See SCRIPTING_REFERENCE.md 'Mudlet compatibility' for the unsupported-API list and BraviTix equivalents.")
                }
            })
        }

        // ── Geyser — UI library; not supported. ─────────────────────────────
        // Any access to `Geyser.X` raises an error.
        run {
            val geyserStub = org.luaj.vm2.LuaTable()
            val geyserMeta = org.luaj.vm2.LuaTable()
            // __index fires only for absent keys, and the table starts empty, so reading any
            // Geyser field raises this error.
            geyserMeta.set("__index", object : org.luaj.vm2.lib.VarArgFunction() {
                override fun invoke(args: Varargs): Varargs {
                    throw LuaError("Geyser UI is not supported in BraviTix (different render model). See SCRIPTING_REFERENCE.md 'Mudlet compatibility'.")
                }
            })
            geyserStub.setmetatable(geyserMeta)
            g.set("Geyser", geyserStub)
        }

        // ── require() — Mudlet-module surrogate. ────────────────────────
        // Each module name maps to one cached stub table offering:
        //     .register(handler, ...)              -> returns its first argument
        //     .get_table(root, "a.b.c")            -> walks the dot path under root, creating
        //                                             missing tables; nested tables are lazy
        //     .define_feature(self, feat, value)   -> remembers value for .feature()
        //     .feature(self, feat)                 -> the defined value, else true
        //     .safeSend(self, cmd, ...)            -> sends cmd
        //     .[anything else]                     -> lazily created child stub table
        //
        // Plugins can index any path on a module and get a table back instead of
        // `attempt to index nil value` aborting the whole plugin file.
        run {
            // Shared metatable for lazy nested-table creation.  Indexing an unknown key on a
            // module table creates a child table, stores it on the parent and returns it.
            val mod_meta = org.luaj.vm2.LuaTable()
            mod_meta.set("__index", object : org.luaj.vm2.lib.VarArgFunction() {
                override fun invoke(a: Varargs): Varargs {
                    val self = a.arg(1)
                    val key  = a.arg(2)
                    // A non-table self gets nil rather than a fresh stub.
                    if (!self.istable()) return LuaValue.NIL
                    // Make a child table that ALSO falls back to mod_meta so chains work
                    // (mm.deep.path.x.y.z works because every level inherits the stub).
                    val child = org.luaj.vm2.LuaTable()
                    // Every child shares mod_meta, so indexing any depth yields a table rather
                    // than nil.
                    child.setmetatable(mod_meta)
                    // Persist the child so subsequent indices hit a real table.
                    self.checktable().set(key, child)
                    return child
                }
            })

            // Helper: make a fresh per-module table with its own feature map.
            fun makeModule(name: String): org.luaj.vm2.LuaTable {
                val t = org.luaj.vm2.LuaTable()
                // Because require caches modules per name, these features persist for the module
                // name for the life of the engine.
                val featureDescriptors = java.util.LinkedHashMap<String, org.luaj.vm2.LuaValue>()

                // `.register(handler, ...)` — there is no event system to wire into, so just
                // hand back the first argument.
                t.set("register", object : org.luaj.vm2.lib.VarArgFunction() {
                    override fun invoke(a: Varargs): Varargs {
                        return a.arg(1)
                    }
                })

                // `.get_table(root, path)` — deep-create a lazy table at the given dot path.
                t.set("get_table", object : org.luaj.vm2.lib.VarArgFunction() {
                    override fun invoke(a: Varargs): Varargs {
                        val root = a.arg(1)
                        if (!root.istable()) return LuaValue.NIL
                        var t2 = root.checktable()
                        // With no path, the root itself is returned. For example, get_table(t,
                        // "a.b") yields t.a.b, creating t.a and t.a.b if they are absent. A
                        // non-table value found along the path ends the walk.
                        val keys = if (a.narg() >= 2) a.arg(2).tojstring() else ""
                        if (keys.isEmpty()) return t2
                        for (k in keys.split(".")) {
                            val existing = t2.get(k)
                            if (existing.isnil()) {
                                val created = org.luaj.vm2.LuaTable()
                                // Created levels get mod_meta, so their unknown keys also resolve
                                // to stub tables.
                                created.setmetatable(mod_meta)
                                t2.set(k, created)
                                t2 = created
                            } else if (existing.istable()) {
                                t2 = existing.checktable()
                            } else {
                                return existing  // path landed on a non-table (string/number) — return that
                            }
                        }
                        return t2
                    }
                })

                // `.define_feature(self, feat, value)` — stash so `.feature()` returns it.
                t.set("define_feature", object : org.luaj.vm2.lib.VarArgFunction() {
                    override fun invoke(args: Varargs): Varargs {
                        // The value is kept even when it is nil, so feature() then returns nil
                        // rather than true.
                        if (args.narg() >= 2) featureDescriptors[args.arg(2).tojstring()] = args.arg(3)
                        return LuaValue.NONE
                    }
                })

                // `.feature(self, feat)` — the defined value, otherwise true so plugins take
                // their live code-paths.
                t.set("feature", object : org.luaj.vm2.lib.VarArgFunction() {
                    override fun invoke(args: Varargs): Varargs {
                        // With colon syntax, self is argument 1 and the feature name is argument
                        // 2.
                        if (args.narg() < 2) return LuaValue.TRUE
                        val feat = args.arg(2).tojstring()
                        return featureDescriptors[feat] ?: LuaValue.TRUE
                    }
                })

                // `.safeSend(self, cmd, ...)` — send cmd.
                t.set("safeSend", object : org.luaj.vm2.lib.VarArgFunction() {
                    override fun invoke(args: Varargs): Varargs {
                        // Needs colon syntax: mod.safeSend("look") passes no second argument and
                        // sends nothing.
                        if (args.narg() >= 2) sendLine(args.arg(2).tojstring())
                        return LuaValue.NONE
                    }
                })

                // Any other key accessed on the module: lazy child table.
                t.setmetatable(mod_meta)
                return t
            }
            // require() hands out one cached module table per name.
            val cache = java.util.LinkedHashMap<String, org.luaj.vm2.LuaTable>()
            g.set("require", object : org.luaj.vm2.lib.VarArgFunction() {
                override fun invoke(a: Varargs): Varargs {
                    // A call with no argument returns nil and creates no module.
                    if (a.narg() < 1) return LuaValue.NIL
                    val name = a.arg(1).tojstring()
                    // Names go through tojstring, so require(1) and require("1") return the same
                    // table.
                    return cache.getOrPut(name) { makeModule(name) }
                }
            })
        }
    }

    /**
     * Build the `gmcp` root table.  Subfields resolve into MSDP values via [gmcpLookup]; missing
     * intermediate nodes create table-backed proxies on demand (so `gmcp.Char.Vitals.hp` chains
     * just work).
     */
    private fun buildGmcpRoot(): LuaTable {
        return buildGmcpNode("")
    }

    /** Build a proxy table for a specific PATH (dot-separated). */
    private fun buildGmcpNode(pathSoFar: String): LuaTable {
        val node = LuaTable()
        val meta = LuaTable()

        meta.set("__index", object : org.luaj.vm2.lib.TwoArgFunction() {
            override fun call(t: LuaValue, key: LuaValue): LuaValue {
                val seg = key.tojstring()
                // Paths grow one segment per index. gmcp.Char.Vitals.hp builds "Char", then
                // "Char.Vitals", then "Char.Vitals.hp", which maps to HEALTH.
                val newPath = if (pathSoFar.isEmpty()) seg else "$pathSoFar.$seg"
                // Leaf value lookup first.
                val leaf = gmcpLookup(newPath)
                // Values always come back as Lua strings, since the MSDP snapshot holds strings.
                if (leaf != null) return LuaValue.valueOf(leaf)
                // Otherwise check whether ANY mapped path extends this one — if so, this is an
                // intermediate node.
                val hasChildren = gmcpToMsdp.keys.any { it.startsWith("$newPath.") }
                // A fresh node is built on every access and holds no values, so each read consults
                // the current MSDP map.
                return if (hasChildren) buildGmcpNode(newPath)
                       else { warnStubOnce("gmcp.$newPath"); LuaValue.NIL }
            }
        })
        node.setmetatable(meta)
        return node
    }
}
