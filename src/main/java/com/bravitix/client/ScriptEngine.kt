/*
 * Expands command aliases, runs triggers on incoming text and drives timers, all over one shared
 * ScheduledExecutorService. Aliases and triggers offer each input to the optional Lua engine
 * first, then check session entries before plugin entries. A trigger or timer body is split into
 * commands, alias-expanded and grouped by CommandProcessor.groupIfChains. Each group then runs as
 * its own executor task at a growing offset, and a lone #wait group only pushes the later groups
 * back. Running timers are tracked by id in timerFutures, and every start or stop posts
 * onTimerStateChanged through uiHandler.
 */
package com.bravitix.client

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * ScriptEngine: executes TinTin++-style triggers, aliases, and timers
 * from the session script data and the loaded plugins.
 */
class ScriptEngine(
    private val sendFn: (String) -> Unit,
    private val noteFn: (String) -> Unit = {},
    private val vars: MutableMap<String, String>,
    private val msdp: Map<String, String>,
    private val executor: ScheduledExecutorService,
    private val uiHandler: MainHandler,
    private val onTimerStateChanged: () -> Unit
) {
    /**
     * Optional Lua engine. When set, it gets the first chance at every
     * alias and sees every trigger line before the built-in matching.
     */
    @Volatile var luaEngine: PluginEngine? = null

    /**
     * Records the #wait pauses scheduled by trigger and timer bodies.
     */
    val waitRegistry: WaitRegistry = WaitRegistry()

    // Read again on every call, so a replaced ScriptData takes effect from the next alias, trigger
    // line or timer lookup.
    @Volatile var data: ScriptData = ScriptData()
    @Volatile var plugins: List<TinTinPlugin> = emptyList()

    @Volatile private var capturedEpoch: Long = 0

    /** Currently a no-op. */
    fun incrementEpoch() { }

    // ── Alias expansion ──
    // Returns expanded command list if matched, null if not an alias.
    fun expandAlias(cmd: String): List<String>? {
        // A blank command is reported as "not an alias" (null), not as consumed.
        if (cmd.isBlank()) return null

        // A Lua alias that handles the command consumes it; nothing else runs.
        val lua = luaEngine
        DiagnosticLogger.log("ScriptEng", "expandAlias cmd='$cmd'  luaEngine=${if (lua == null) "NULL" else "set(${lua::class.simpleName})"}")
        // An empty list means the command was consumed and nothing should be sent, while null
        // tells the caller to send the command as typed.
        if (lua != null && lua.tryAlias(cmd)) return emptyList()

        val trimmed = cmd.trim()
        val lower = trimmed.lowercase()

        // The first enabled alias that matches wins: session aliases are checked first, then each
        // plugin's aliases in list order.
        val allAliases = data.aliases.asSequence() +
            plugins.asSequence().flatMap { it.aliases.asSequence() }

        for (alias in allAliases) {
            if (!alias.enabled) continue
            val name = alias.alias.trim().lowercase()
            if (name.isEmpty()) continue

            // Matching ignores case and needs the whole name, or the name followed by a space. For
            // alias "k", the input "K  orc big" gives lowercased "k  orc big", which starts with
            // "k ", so the rest is trimmed and split into [orc, big].
            val args: List<String>? = when {
                lower == name -> emptyList()
                lower.startsWith("$name ") -> {
                    trimmed.substring(name.length + 1).trim()
                        .split(Regex("\\s+"))
                        .filter { it.isNotEmpty() }
                }
                else -> null
            }

            if (args != null) {
                val allArgs = args.joinToString(" ")
                if (ScriptDebug.enabled) {
                    ScriptDebug.emit(ScriptDebug.Category.ALIAS,
                        "alias '${alias.alias}' fired" +
                        (if (args.isNotEmpty()) " args=[${args.joinToString(", ")}]" else "") +
                        " body=${alias.commands.take(80)}")
                }
                // In each body command, $N becomes the Nth argument and $* becomes all arguments
                // joined by single spaces. With body "kill $1;say $*" and args [orc, big], the
                // result is ["kill orc", "say orc big"]. A $N with no matching argument stays as
                // written.
                return CommandProcessor.splitBraceBalanced(alias.commands, ";\n")
                    .map { sub ->
                        args.foldIndexed(sub) { i, r, a -> r.replace("$${i + 1}", a) }
                            .replace("$*", allArgs)
                    }
            }
        }
        return null
    }

    // Trigger fire entry point — checks each line against the Lua engine first,
    // then against all session and plugin triggers.
    fun runTriggers(text: String) {
        // The trigger list is rebuilt on each call, so edits to data or plugins apply to the next
        // text received.
        val allTriggers = data.triggers + plugins.flatMap { it.triggers }
        val lua = luaEngine
        if (allTriggers.isEmpty() && lua == null) return

        // CRLF and lone CR are turned into LF first, so every physical line is tested on its own.
        for (line in text.replace("\r\n", "\n").replace("\r", "\n").split("\n")) {
            val clean = AnsiStripper.stripAndScrub(line)
            if (clean.isBlank()) continue
            // The Lua engine sees each cleaned line before the built-in triggers, and its result
            // never stops them from running.
            lua?.runTriggers(clean)
            for (trigger in allTriggers) {
                if (!trigger.enabled || trigger.pattern.isBlank()) continue
                // A plain pattern with no %N is a substring test with no captures. A regex, or any
                // pattern holding %1..%9, is compiled and searched instead.
                val hasPlaceholders = PLACEHOLDER_RE.containsMatchIn(trigger.pattern)
                val fullPattern = if (trigger.isRegex || hasPlaceholders) {
                    if (hasPlaceholders) expandTinTinPlaceholders(trigger.pattern, trigger.isRegex)
                    else trigger.pattern
                } else null
                // Captures are the group values after group 0, in order, so in a user regex any
                // groups of its own come before those made from %N.
                val (matched, captures) = if (fullPattern == null) {
                    clean.contains(trigger.pattern, ignoreCase = !trigger.caseSensitive) to emptyList<String>()
                } else {
                    try {
                        val options = if (trigger.caseSensitive) setOf<RegexOption>() else setOf(RegexOption.IGNORE_CASE)
                        val m = Regex(fullPattern, options).find(clean)
                        if (m != null) true to m.groupValues.drop(1) else false to emptyList()
                    } catch (e: Exception) {
                        ScriptDebug.error("trigger '${trigger.name.ifBlank { trigger.pattern }}' regex compile failed: ${e.message}")
                        false to emptyList()
                    }
                }
                if (ScriptDebug.enabled && ScriptDebug.verboseTriggerTests) {
                    ScriptDebug.emit(ScriptDebug.Category.TRIGGER_TEST,
                        "test '${trigger.name.ifBlank { trigger.pattern }}' vs '${clean.take(60)}' → ${if (matched) "MATCH" else "miss"}")
                }
                if (matched) {
                    if (ScriptDebug.enabled) {
                        ScriptDebug.emit(ScriptDebug.Category.TRIGGER_FIRE,
                            "trigger '${trigger.name.ifBlank { trigger.pattern }}' fired on '${clean.take(80)}'" +
                            (if (captures.isEmpty()) "" else " captures=[${captures.joinToString(", "){"'$it'"}}]"))
                    }
                    val body = trigger.commands
                    // Each body piece is alias-expanded once, here at fire time. A piece that a
                    // Lua alias consumes expands to nothing and is dropped.
                    var cmds = CommandProcessor.splitBraceBalanced(body, ";\n")
                        .flatMap { expandAlias(it) ?: listOf(it) }
                    // Split at #if lines for cross-command chaining
                    val groups = CommandProcessor.groupIfChains(cmds)
                    val triggerLabel = "trigger:${(trigger.name.ifBlank { trigger.pattern }).take(40)}"
                    // Offset in ms from the moment of firing at which the next group is scheduled.
                    var delay = 0L
                    for (group in groups) {
                        // A lone #wait only shifts the following groups; other groups run staggered.
                        val waitDelay = group.singleOrNull()?.let { CommandProcessor.parseWaitMs(it) }
                        // Worked example, if parseWaitMs reads "#wait" as 2000: groups [A],
                        // [#wait], [B] schedule A at 0, register the wait at 100 for 2000, and
                        // schedule B at 2100.
                        val liveDelay = waitDelay ?: CMD_STAGGER_MS
                        if (waitDelay != null) {
                            waitRegistry.register(triggerLabel, delay, waitDelay)
                        } else {
                            try {
                                // The hooks are installed inside the task, right before
                                // processGroup, and removed in finally even if it throws. A later
                                // task on the same executor thread therefore never sees this
                                // trigger's label or hooks.
                                executor.schedule({
                                    CommandProcessor.aliasExpander.set { cmd -> expandAlias(cmd) }
                                    CommandProcessor.bodyScheduler.set { ms, action ->
                                        // Scheduling fails once the executor is shut down;
                                        // the delayed command is then dropped.
                                        try {
                                            executor.schedule(
                                                { action.invoke() },
                                                ms,
                                                TimeUnit.MILLISECONDS,
                                            )
                                        } catch (_: RejectedExecutionException) {
                                        }
                                        Unit
                                    }
                                    // A #wait met inside a group is registered as starting now,
                                    // since the group is already running.
                                    CommandProcessor.waitRegistryHook.set { remainingMs ->
                                        waitRegistry.register(triggerLabel, 0L, remainingMs)
                                    }
                                    try {
                                        CommandProcessor.processGroup(group, captures, vars, msdp, sendFn, noteFn, ::controlTimerByName)
                                    } finally {
                                        CommandProcessor.aliasExpander.remove()
                                        CommandProcessor.bodyScheduler.remove()
                                        CommandProcessor.waitRegistryHook.remove()
                                    }
                                }, delay, TimeUnit.MILLISECONDS)
                            } catch (_: RejectedExecutionException) {}
                        }
                        // Added for wait groups and when scheduling is rejected alike, so the
                        // later groups keep their planned offsets.
                        delay += liveDelay
                    }
                }
            }
        }
    }

    // True while a future is stored for the id: for a one-shot timer until it has run, for a
    // repeat timer until it is stopped.
    fun isTimerRunning(id: String): Boolean = timerFutures.containsKey(id)

    // Keyed by timer id. startTimer stops any earlier entry first, so each id holds at most one
    // future.
    private val timerFutures = ConcurrentHashMap<String, ScheduledFuture<*>>()

    fun startTimer(t: Timer) {
        // Starting a timer that is already running restarts it, and its interval counts again from
        // now.
        stopTimer(t.id)
        // Starting a disabled timer enables the Timer object itself and tells the UI.
        if (!t.enabled) { t.enabled = true; uiHandler.post { onTimerStateChanged() } }
        // The body is parsed and alias-expanded once, when the timer starts. Changes to its
        // commands or to aliases apply only after a restart.
        val cmds = CommandProcessor.splitBraceBalanced(t.commands, ";\n")
            .flatMap { expandAlias(it) ?: listOf(it) }
        // Split at #if lines for cross-command chaining
        val groups = CommandProcessor.groupIfChains(cmds)
        // The interval is also the first delay: intervalSec 5 first fires at 5000 ms, and a repeat
        // timer fires every 5000 ms after that.
        val delayMs = t.intervalSec * 1000L
        val timerLabel = "timer:${t.name.take(40)}"
        val r = Runnable {
            try {
                if (ScriptDebug.enabled) {
                    ScriptDebug.emit(ScriptDebug.Category.TIMER,
                        "timer '${t.name}' fired (interval=${t.intervalSec}s body=${t.commands.take(60)})")
                }
                // The offset starts again from zero on each firing, so group timing is relative to
                // that firing.
                var cumulativeDelay = 0L
                for (group in groups) {
                    // A lone #wait only shifts the following groups; other groups run staggered.
                    val waitDelay = group.singleOrNull()?.let { CommandProcessor.parseWaitMs(it) }
                    val liveDelay = waitDelay ?: CMD_STAGGER_MS
                    if (waitDelay != null) {
                        waitRegistry.register(timerLabel, cumulativeDelay, waitDelay)
                    } else {
                        executor.schedule({
                            CommandProcessor.aliasExpander.set { cmd -> expandAlias(cmd) }
                            CommandProcessor.bodyScheduler.set { ms, action ->
                                // Scheduling fails once the executor is shut down;
                                // the delayed command is then dropped.
                                try {
                                    executor.schedule(
                                        { action.invoke() },
                                        ms,
                                        TimeUnit.MILLISECONDS,
                                    )
                                } catch (_: RejectedExecutionException) {
                                }
                                Unit
                            }
                            CommandProcessor.waitRegistryHook.set { remainingMs ->
                                waitRegistry.register(timerLabel, 0L, remainingMs)
                            }
                            try {
                                // Timer bodies have no captures to substitute.
                                CommandProcessor.processGroup(group, emptyList(), vars, msdp, sendFn, noteFn, ::controlTimerByName)
                            } finally {
                                CommandProcessor.aliasExpander.remove()
                                CommandProcessor.bodyScheduler.remove()
                                CommandProcessor.waitRegistryHook.remove()
                            }
                        }, cumulativeDelay, TimeUnit.MILLISECONDS)
                    }
                    cumulativeDelay += liveDelay
                }
            } catch (_: RejectedExecutionException) {}
        }
        // Lets the one-shot task refer to its own ScheduledFuture, which exists only after
        // schedule returns.
        val self = java.util.concurrent.CompletableFuture<ScheduledFuture<*>>()
        // Only the type "repeat" runs at a fixed rate; any other type runs once.
        val future = if (t.type == "repeat") {
            executor.scheduleAtFixedRate(r, delayMs, delayMs, TimeUnit.MILLISECONDS)
        } else {
            executor.schedule({
                r.run()
                // A one-shot timer removes itself after running, so isTimerRunning turns false. It
                // waits until its future is stored and removes only that one, so neither a zero
                // interval nor a restart leaves a stale or untracked entry.
                timerFutures.remove(t.id, self.get())
                uiHandler.post { onTimerStateChanged() }
            }, delayMs, TimeUnit.MILLISECONDS)
        }
        // The future is stored before self is completed, so the one-shot task's remove(id, future)
        // finds this exact entry.
        timerFutures[t.id] = future
        self.complete(future)
        uiHandler.post { onTimerStateChanged() }
    }

    fun stopTimer(id: String) {
        // cancel(false) stops future firings but does not interrupt one in progress. Group tasks
        // that a firing has already scheduled are separate futures and still run.
        timerFutures.remove(id)?.cancel(false)
        uiHandler.post { onTimerStateChanged() }
    }

    /**
     * Starts, stops or toggles the session or plugin timer with the given
     * name. Returns false if no such timer exists or the action is unknown.
     */
    fun controlTimerByName(action: String, name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return false
        // Names are compared trimmed and without case: session timers are searched first, then
        // plugin timers in order.
        val timer = data.timers.firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
            ?: plugins.asSequence().flatMap { it.timers.asSequence() }
                .firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
            ?: return false
        // The action word is also matched without regard to case.
        return when (action.lowercase()) {
            "start" -> { startTimer(timer); true }
            "stop" -> { stopTimer(timer.id); true }
            "toggle" -> {
                // Toggle decides from timerFutures, not from the timer's enabled flag.
                if (isTimerRunning(timer.id)) stopTimer(timer.id) else startTimer(timer)
                true
            }
            else -> false
        }
    }

    // Like stopTimer for every entry; group tasks already scheduled by earlier firings are left to
    // run.
    fun stopAllTimers() { timerFutures.values.forEach { it.cancel(false) }; timerFutures.clear(); uiHandler.post { onTimerStateChanged() } }
    fun getActiveTimers(): List<Timer> {
        val lookup = timerFutures.keys
        if (lookup.isEmpty()) return emptyList()
        // Only timers whose ids are currently in timerFutures are listed, session timers before
        // plugin timers.
        return data.timers.filter { it.id in lookup } +
            plugins.flatMap { it.timers }.filter { it.id in lookup }
    }
    // Only enabled plugin timers are started here; session timers are not touched.
    fun startPluginTimers() { plugins.forEach { p -> p.timers.forEach { if (it.enabled) startTimer(it) } } }

    companion object {
        /**
         * Gap in ms between groups that are not #wait, keeping their commands in order over time.
         */
        private const val CMD_STAGGER_MS = 100L
        /**
         * Only single digits count, so "%10" is read as %1 followed by a literal 0.
         */
        private val PLACEHOLDER_RE = Regex("""%[1-9]""")

        // Substitute TinTin++ %1, %2 placeholders with capture groups.
        // Regex pattern (`isUserRegex=true`): each %N becomes `(.+?)`.
        // Plain text (`isUserRegex=false`): split on each placeholder, regex-escape
        // the text fragments and join with `(.+?)` so the text around them matches literally.
        // In both, a %N at the very end becomes `(.+)`.
        private fun expandTinTinPlaceholders(pattern: String, isUserRegex: Boolean): String {
            if (!PLACEHOLDER_RE.containsMatchIn(pattern)) return pattern
            // For a user regex, the text around each placeholder keeps its regex meaning; only the
            // %N tokens are replaced.
            val out = if (isUserRegex) {
                PLACEHOLDER_RE.replace(pattern, "(.+?)")
            } else {
                pattern.split(PLACEHOLDER_RE)
                    .joinToString("(.+?)") { Regex.escape(it) }
            }
            // Only a placeholder at the very end becomes greedy, so it takes the rest of the line,
            // while earlier lazy groups capture as little as possible. For example, "^(\w+) says
            // %1" becomes "^(\w+) says (.+)".
            return TRAILING_PLACEHOLDER_RE.replace(out, "(.+)")
        }

        /**
         * The optional quoted block lets the match also succeed when a plain-text pattern ends in
         * a placeholder and its empty final fragment was escaped after the last group.
         */
        private val TRAILING_PLACEHOLDER_RE = Regex("""\(\.\+\?\)(\\Q\\E)?$""")
    }
}
