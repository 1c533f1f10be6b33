package com.bravitix.client

/**
 * Expands client scripting directives (#if, #while, #switch, #foreach,
 * #format, #var, #math, #note, #timer, #break / #continue / #halt, #wait
 * inside bodies, and the #NN repeat-count prefix) plus %N / @var /
 * @msdp.VAR substitution. Module is `object` because every call carries
 * its own state; the only shared hooks are the per-thread slots
 * [aliasExpander], [bodyScheduler] and [waitRegistryHook].
 *
 * Inner statements inside a `{...}` body recurse through [process] just
 * like outer statements.
 */
object CommandProcessor {

    // ────── Public API ──────

    /**
     * Substitute + dispatch a single command. Recursive against nested
     * `{...}` body bodies. `captures` is the %N list (positional
     * captures); `vars` is the @name store; `msdp` is the live MSDP cache.
     * `sendFn` sends a raw line to the MUD; `noteFn` writes a client-side
     * note to the terminal (it must NOT send to the MUD).
     */
    fun process(
        cmd: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (String, String) -> Boolean = { _, _ -> false },
    ) {
        // A blank command does nothing. It is not sent to the MUD as an empty line.
        val trimmed = cmd.trim()
        if (trimmed.isEmpty()) return

        // Repeat parsing comes before lowercasing, so directive matching sees the command without
        // its count prefix.
        val (repeat, actualCmd) = parseRepeatCount(trimmed)
        val lower = actualCmd.lowercase()

        Log.get().log("CmdProc", "process: trimmed=\"$trimmed\" actualCmd=\"$actualCmd\" lower=\"$lower\" repeat=$repeat")

        // The whole command, directives included, runs `repeat` times.
        repeat(repeat) {
            when {
                // `#var` alone lists variables. `#math`, `#note` and the other directives need a
                // following space to be recognised.
                lower == "#var" || lower.startsWith("#var ") -> handleVar(actualCmd, captures, vars, msdp, noteFn)
                lower.startsWith("#math ") -> handleMath(actualCmd, captures, vars, msdp)
                lower.startsWith("#if ") -> handleIf(actualCmd, captures, vars, msdp, sendFn, noteFn, timerFn)
                lower.startsWith("#while ") -> handleWhile(actualCmd, captures, vars, msdp, sendFn, noteFn, timerFn)
                lower.startsWith("#switch ") -> handleSwitch(actualCmd, captures, vars, msdp, sendFn, noteFn, timerFn)
                lower.startsWith("#foreach ") -> handleForeach(actualCmd, captures, vars, msdp, sendFn, noteFn, timerFn)
                lower.startsWith("#format ") -> handleFormat(actualCmd, captures, vars, msdp, noteFn)
                // The three flow signals unwind out of [process]. [runBodyParts] turns `#break` /
                // `#continue` into a BodyOutcome. `#halt` is never caught there, so it passes
                // through every enclosing body up to [processGroup].
                lower == "#break" -> throw BreakSignal()
                lower == "#continue" -> throw ContinueSignal()
                lower == "#halt" -> throw HaltSignal()
                lower.startsWith("#note ") -> handleNote(actualCmd, captures, vars, msdp, noteFn)
                lower.startsWith("#timer ") -> handleTimer(actualCmd, captures, vars, msdp, timerFn, noteFn)
                // Stray #elseif / #else lines are ignored here. The proper
                // grouping path is [processGroup].
                lower.startsWith("#elseif ") ||
                    lower == "#else" || lower.startsWith("#else ") || lower.startsWith("#else{") -> Unit
                // #case / #default only appear inside a #switch body, which is
                // run by [handleSwitch]; as standalone directives they're noise.
                lower.startsWith("#case ") || lower.startsWith("#case{") ||
                    lower.startsWith("#default ") || lower.startsWith("#default{") || lower == "#default" -> Unit
                else -> {
                    // If the expansion hook is in scope, consult it: a known
                    // alias name expands and its body is processed
                    // recursively. Once the depth reaches MAX_ALIAS_RECURSION, the command is no
                    // longer expanded and is sent to the MUD as literal text.
                    if (!expandAlias(aliasExpander.get(), actualCmd) { process(it, captures, vars, msdp, sendFn, noteFn, timerFn) }) {
                        // Substitution happens only on this send path; directive handlers
                        // substitute their own arguments. Each sent line is terminated with CR LF.
                        sendFn(substitute(actualCmd, captures, vars, msdp) + "\r\n")
                    }
                }
            }
        }
    }

    /**
     * Expands [cmd] through [exp] one alias level deeper and hands each line to [run]. False when
     * there is no expansion or the depth has reached MAX_ALIAS_RECURSION, so `#alias a b`
     * `#alias b a` doesn't spin forever.
     */
    private fun expandAlias(exp: ((String) -> List<String>?)?, cmd: String, run: (String) -> Unit): Boolean {
        val depth = aliasRecursionDepth.get() ?: 0
        val expanded = (if (exp != null && depth < MAX_ALIAS_RECURSION) exp(cmd) else null) ?: return false
        aliasRecursionDepth.set(depth + 1)
        try {
            for (sub in expanded) run(sub)
        } finally {
            // Restore the caller's depth on the way out, even when a signal is
            // thrown. At depth 0 the slot is removed rather than left holding 0.
            if (depth == 0) aliasRecursionDepth.remove() else aliasRecursionDepth.set(depth)
        }
        return true
    }

    /**
     * Multi-line variant — walk a contiguous `#if`/`#elseif`/`#else`
     * block starting at `group[0]` and evaluate the conditions in order,
     * running the first matching body. Falls through to single-line
     * dispatch if the slice is just one directive.
     */
    fun processGroup(
        group: List<String>,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (String, String) -> Boolean = { _, _ -> false },
    ) {
        if (group.isEmpty()) return
        // Flow signals only make sense nested inside a #while/#switch and
        // would otherwise propagate out as an uncaught exception.
        try {
            if (group.size == 1) {
                process(group[0], captures, vars, msdp, sendFn, noteFn, timerFn)
                return
            }
            // Multi-line block — walk top-down. First matching cond runs;
            // #else runs only when no prior cond matched.
            for (raw in group) {
                val lower = raw.trim().lowercase()
                // Reaching an `#else` means every earlier condition was false, because a matching
                // clause returns before this point.
                if (lower == "#else" || lower.startsWith("#else ") || lower.startsWith("#else{")) {
                    val elseBody = parseElseClause(raw)
                    runIfBody(elseBody ?: "", captures, vars, msdp, sendFn, noteFn, timerFn)
                    return
                }
                // #if or #elseif — both have the same shape: directive + cond + body.
                val parsed = parseCondClause(raw.trim()) ?: continue
                val (condRaw, body) = parsed
                val condSubstituted = substitute(condRaw, captures, vars, msdp)
                if (evaluateCondition(condSubstituted, vars)) {
                    runIfBody(body, captures, vars, msdp, sendFn, noteFn, timerFn)
                    return
                }
            }
        } catch (e: BreakSignal) {
            // A `#break` / `#continue` reaching here was not inside any body runner, since
            // [runBodyParts] catches both. The signal is reported as a note instead of escaping to
            // the caller.
            noteFn("[script] #break outside any #while / #switch")
        } catch (e: ContinueSignal) {
            noteFn("[script] #continue outside any #while")
        } catch (e: HaltSignal) {
            // #halt just stops the group.
        }
    }

    /**
     * If `line` is a `#wait <seconds>` directive, return the wait in
     * milliseconds. Returns null for anything else; the caller decides
     * how to actually pause.
     */
    fun parseWaitMs(line: String): Long? {
        val m = WAIT_REGEX.find(line.trim()) ?: return null
        val secs = m.groupValues[1].toDoubleOrNull() ?: return null
        // Seconds to whole milliseconds, with the fraction truncated: "#wait 2.5" gives 2500 and
        // "#wait 0.0004" gives 0.
        return (secs * 1000.0).toLong().coerceAtLeast(0L)
    }

    /**
     * Group a compiled alias's lines so `#if` chains stay together as
     * single entries while other lines stay individual. An `#if` line
     * starts a group, followed by any `#elseif` lines and at most one
     * `#else` line. Each clause gobbles following lines until its braces
     * balance, so a multi-line compound like:
     *
     *   #if {@a==1} {
     *       #if {@b==1} { ...; }
     *       #if {@b==0} { ...; }
     *   }
     *
     * becomes ONE group entry containing all of its source lines. Without
     * this gobbler, `#if {a} {` would split off alone and the `}` lines
     * would dispatch as bare commands sent to the MUD.
     */
    fun groupIfChains(lines: List<String>): List<List<String>> {
        val result = ArrayList<List<String>>()
        var i = 0

        fun gobbleUntilBalanced(start: String): String {
            val sb = StringBuilder(start)
            // Shares `i` with the outer loop, so every line absorbed here is consumed. Lines join
            // with '\n' until the braces balance or the input runs out.
            while (i < lines.size && !isBraceBalanced(sb.toString())) {
                sb.append('\n').append(lines[i])
                i++
            }
            return sb.toString()
        }

        while (i < lines.size) {
            val line = lines[i]
            val lower = line.trim().lowercase()
            if (lower.startsWith("#if ") || lower.startsWith("#if{")) {
                // Advance first: the gobbler starts reading at the line after the header.
                i++
                val group = mutableListOf(gobbleUntilBalanced(line))
                while (i < lines.size) {
                    val nextLower = lines[i].trim().lowercase()
                    val isElseif = nextLower.startsWith("#elseif ") || nextLower.startsWith("#elseif{")
                    val isElse = nextLower == "#else" || nextLower.startsWith("#else ")
                        || nextLower.startsWith("#else{")
                    if (isElseif) {
                        val elseif = lines[i]
                        i++
                        group.add(gobbleUntilBalanced(elseif))
                        continue
                    }
                    if (isElse) {
                        val elseLine = lines[i]
                        i++
                        group.add(gobbleUntilBalanced(elseLine))
                    }
                    // At most one `#else` ends a group. An `#elseif` after it starts no group and
                    // stays a single stray line.
                    break
                }
                result.add(group)
            } else {
                // Every other line, including a stray `#elseif` / `#else`, becomes its own
                // one-line group.
                result.add(listOf(line))
                i++
            }
        }
        return result
    }

    private fun isBraceBalanced(s: String): Boolean {
        var depth = 0
        for (c in s) {
            when (c) {
                '{' -> depth++
                '}' -> depth--
            }
        }
        // `<= 0` also treats surplus closing braces as balanced. Braces are counted everywhere,
        // with no regard to quotes.
        return depth <= 0
    }

    /**
     * Parse `#if {cond} {body}` / `#elseif {cond} {body}` header — returns
     * `(cond, body)` with both strings stripped, or null if the line isn't
     * in the two-arg form.
     */
    private fun parseCondClause(line: String): Pair<String, String>? {
        // Both blocks are read brace-balanced, so a nested `{...}` in the cond or body stays whole.
        // Text after the body is ignored.
        val m = Regex("""(?i)^#(?:if|elseif)\s+""").find(line.trim()) ?: return null
        val args = extractBracedArgs(line.trim(), m.range.last + 1, 2) ?: return null
        return args[0].trim() to args[1].trim()
    }

    /**
     * Split `text` on any of the `separators` characters, but treat
     * `{...}` blocks as atomic units (their content — including embedded
     * separators — never triggers a split). Empty slices are dropped.
     */
    fun splitBraceBalanced(text: String, separators: String): List<String> {
        val parts = ArrayList<String>()
        var start = 0
        var depth = 0
        for (i in text.indices) {
            val ch = text[i]
            when {
                ch == '{' -> depth++
                ch == '}' -> depth = (depth - 1).coerceAtLeast(0)
                depth == 0 && ch in separators -> {
                    val slice = text.substring(start, i).trim()
                    if (slice.isNotEmpty()) parts.add(slice)
                    start = i + 1
                }
            }
        }
        // The trailing text after the last separator is kept too, so "a;b" gives [a, b] and ";;"
        // gives [].
        if (start < text.length) {
            val slice = text.substring(start).trim()
            if (slice.isNotEmpty()) parts.add(slice)
        }
        return parts
    }

    /**
     * Walk `s` starting at `from`, whitespace-skipping and brace-balancing
     * collecting up to `count` `{…}` blocks. Return their inner contents,
     * or null if fewer than `count` complete blocks were found. This is
     * the primitive behind [handleIf]'s 3-arg form, the `#elseif` /
     * `#else` chain parser and the structural directives.
     */
    private fun extractBracedArgs(s: String, from: Int, count: Int): List<String>? {
        val out = ArrayList<String>(count)
        var i = from
        while (out.size < count && i < s.length) {
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length || s[i] != '{') return null
            i++ // past '{'
            var depth = 1
            val bodyStart = i
            while (i < s.length && depth > 0) {
                when (s[i]) {
                    '{' -> depth++
                    '}' -> { depth--; if (depth == 0) break }
                }
                i++
            }
            if (depth != 0) return null
            out.add(s.substring(bodyStart, i))
            i++ // past body '}'
        }
        // Returns null when the string ends before `count` blocks are read, e.g. two blocks found
        // when three were asked.
        return if (out.size == count) out else null
    }

    private fun parseElseClause(line: String): String? {
        val t = line.trim()
        // The braced `#else {body}` form wins. Otherwise everything after `#else ` is the body,
        // and a bare `#else` yields null.
        val brace = Regex("""(?i)^#else\s*(?=\{)""").find(t)?.let { extractBracedArgs(t, it.range.last + 1, 1) }
        if (brace != null) return brace[0].trim()
        val bare = Regex("""(?i)^#else\s+(.+)$""").find(t)
        if (bare != null) return bare.groupValues[1].trim()
        return null
    }

    private fun runIfBody(
        body: String,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (String, String) -> Boolean,
    ) {
        // A blank body is a no-op. Bodies split on `;` and newlines, with `{...}` blocks kept
        // whole.
        if (body.isBlank()) return
        val bodyParts = splitBraceBalanced(body, ";\n")
        // A `#break` / `#continue` in the body goes on to the loop that holds this `#if`.
        val outcome = runBodyParts(
            parts = bodyParts,
            startIdx = 0,
            captures = captures,
            vars = vars,
            msdp = msdp,
            sendFn = sendFn,
            noteFn = noteFn,
            timerFn = timerFn,
            afterAsync = { },
        )
        if (outcome == BodyOutcome.BREAK) throw BreakSignal()
        if (outcome == BodyOutcome.CONTINUE) throw ContinueSignal()
    }

    /**
     * Body runner shared by [runIfBody], [handleWhile], [handleSwitch]
     * and [handleForeach]. Iterates `parts` from `startIdx` until it
     * either finishes, hits a structural signal for the caller
     * (#break / #continue), or hits a `#wait`.
     *
     * Returns:
     *   * `BodyOutcome.COMPLETED`     — every part ran; caller can move on.
     *   * `BodyOutcome.BREAK`         — ran `#break`; caller should stop iterating.
     *   * `BodyOutcome.CONTINUE`      — ran `#continue`; caller should kick the next iteration.
     *   * `BodyOutcome.ASYNC`         — `#wait` suspended the body via
     *     `bodyScheduler`; the continuation will call `afterAsync`
     *     with the resumed run's eventual outcome.
     *
     * `afterAsync` is invoked ONLY if the body actually suspended; in the
     * sync path callers can pass a no-op.
     */
    private fun runBodyParts(
        parts: List<String>,
        startIdx: Int,
        captures: List<String>,
        vars: MutableMap<String, String>,
        msdp: Map<String, String>,
        sendFn: (String) -> Unit,
        noteFn: (String) -> Unit,
        timerFn: (String, String) -> Boolean,
        afterAsync: (BodyOutcome) -> Unit = { },
    ): BodyOutcome {
        // Capture the per-thread hooks before running anything so the
        // continuation after a `#wait` can re-bind them on its own thread.
        val savedAliasExpander = aliasExpander.get()
        val savedScheduler = bodyScheduler.get()
        var i = startIdx
        while (i < parts.size) {
            val part = parts[i]
            // `#wait` inside a body hands everything after the wait to the
            // scheduler. Without a scheduler the wait is skipped.
            val w = parseWaitMs(part)
            if (w != null) {
                // With no scheduler, the `#wait` part is dropped and the rest of the body runs at
                // once, with no delay.
                if (savedScheduler == null) {
                    i++
                    continue
                }
                val remaining = parts.size - (i + 1)
                if (com.bravitix.client.ScriptDebug.enabled) {
                    com.bravitix.client.ScriptDebug.emit(com.bravitix.client.ScriptDebug.Category.IF_EVAL,
                        "#wait ${w / 1000.0}s inside body — scheduling $remaining more line(s)")
                }
                // Report the scheduled wait so it can be tracked.
                val hook = waitRegistryHook.get()
                hook?.invoke(w)
                // The continuation may run where these ThreadLocals are unset. It sets them again
                // from the values captured before the loop, so aliases, nested waits and wait
                // reporting behave as they did before the pause.
                savedScheduler(w) {
                    bodyScheduler.set(savedScheduler)
                    if (savedAliasExpander != null) aliasExpander.set(savedAliasExpander)
                    if (hook != null) waitRegistryHook.set(hook)
                    try {
                        val postOutcome = runBodyParts(
                            parts = parts,
                            startIdx = i + 1,
                            captures = captures,
                            vars = vars,
                            msdp = msdp,
                            sendFn = sendFn,
                            noteFn = noteFn,
                            timerFn = timerFn,
                            afterAsync = afterAsync,
                        )
                        // If the post-wait portion suspended again, the
                        // nested continuation reports instead.
                        if (postOutcome != BodyOutcome.ASYNC) afterAsync(postOutcome)
                    } finally {
                        // After the resumed run, all three hooks are removed from whatever thread
                        // ran the continuation. Any values that thread held before are not
                        // restored.
                        bodyScheduler.remove()
                        aliasExpander.remove()
                        waitRegistryHook.remove()
                    }
                }
                // ASYNC tells the caller that parts after the `#wait` now belong to the
                // continuation. The caller must stop and not run them itself.
                return BodyOutcome.ASYNC
            }

            val trimmedPart = part.trim()
            val trimmedLower = trimmedPart.lowercase()

            // #if inside a body: collect its following #elseif parts (and at
            // most one #else) and dispatch only the first clause whose
            // condition holds, instead of treating each clause as a
            // standalone command.
            if (trimmedLower.startsWith("#if ") || trimmedLower.startsWith("#if{")) {
                var cursor = i + 1
                var end = cursor
                while (end < parts.size) {
                    val pl = parts[end].trim().lowercase()
                    val isElseif = pl.startsWith("#elseif ") || pl.startsWith("#elseif{")
                    val isElse = pl == "#else" || pl.startsWith("#else ") || pl.startsWith("#else{")
                    if (isElseif) { end++; continue }
                    if (isElse) end++
                    break
                }
                // `end > cursor` holds only when at least one `#elseif` / `#else` part follows. A
                // lone `#if` falls through to [process], which also handles the 3-arg `#if {c}
                // {then} {else}` form.
                if (end > cursor) {
                    val branch = { body: String ->
                        try { runIfBody(body, captures, vars, msdp, sendFn, noteFn, timerFn); null }
                        catch (e: BreakSignal) { BodyOutcome.BREAK } catch (e: ContinueSignal) { BodyOutcome.CONTINUE }
                    }
                    var dispatched = false
                    var j = i
                    while (j < end) {
                        val clauseLower = parts[j].trim().lowercase()
                        val isElse = clauseLower == "#else" ||
                            clauseLower.startsWith("#else ") ||
                            clauseLower.startsWith("#else{")
                        if (isElse) {
                            val elseBody = parseElseClause(parts[j]) ?: ""
                            if (com.bravitix.client.ScriptDebug.enabled) {
                                com.bravitix.client.ScriptDebug.emit(
                                    com.bravitix.client.ScriptDebug.Category.IF_EVAL,
                                    "#if chain → ELSE branch (no prior cond matched)")
                            }
                            branch(elseBody)?.let { return it }
                            dispatched = true
                            j++
                            break
                        }
                        // A clause that isn't in `#if/#elseif {cond} {body}` form is skipped
                        // rather than ending the chain.
                        val pair = parseCondClause(parts[j].trim())
                        if (pair == null) {
                            j++
                            continue
                        }
                        val condSub = substitute(pair.first, captures, vars, msdp)
                        val result = evaluateCondition(condSub, vars)
                        if (com.bravitix.client.ScriptDebug.enabled) {
                            com.bravitix.client.ScriptDebug.emit(
                                com.bravitix.client.ScriptDebug.Category.IF_EVAL,
                                "${if (j == i) "#if" else "#elseif[${j - i}]"} {$condSub} = $result " +
                                    (if (result) "→ BRANCH FIRED" else "→ skip"))
                        }
                        if (result) {
                            branch(pair.second)?.let { return it }
                            dispatched = true
                            j++
                            break
                        }
                        j++
                    }
                    if (!dispatched) {
                        if (com.bravitix.client.ScriptDebug.enabled) {
                            com.bravitix.client.ScriptDebug.emit(
                                com.bravitix.client.ScriptDebug.Category.IF_EVAL,
                                "#if chain → no branch matched, no #else, skipping")
                        }
                    }
                    // All clause parts of the chain are consumed whether or not a branch fired, so
                    // no `#elseif` / `#else` part is later run as a command.
                    i = end
                    continue
                }
            }

            try {
                // Alias expansion here raises `aliasRecursionDepth` and stops at the cap as
                // [process] does, so an alias called inside its own body cannot recurse forever.
                // An empty list means the alias consumed the command, which is not looked up again.
                if (!expandAlias(savedAliasExpander, part) { process(it, captures, vars, msdp, sendFn, noteFn, timerFn) }) {
                    process(part, captures, vars, msdp, sendFn, noteFn, timerFn)
                }
            } catch (e: BreakSignal) {
                return BodyOutcome.BREAK
            } catch (e: ContinueSignal) {
                return BodyOutcome.CONTINUE
            }
            i++
        }
        return BodyOutcome.COMPLETED
    }

    /** What happened when a body runner finished or was suspended. */
    enum class BodyOutcome { COMPLETED, BREAK, CONTINUE, ASYNC }

    /** Stop the enclosing loop. Thrown by the `#break` directive. */
    private class BreakSignal : RuntimeException() {
        /**
         * Returning `this` skips stack-trace capture. These signals are thrown as ordinary control
         * flow for every `#break`, so they should cost no more than a plain jump.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    /** Skip to the next iteration of the enclosing loop. */
    private class ContinueSignal : RuntimeException() {
        override fun fillInStackTrace(): Throwable = this
    }

    /** Abort every enclosing body right now. Thrown by `#halt`. */
    private class HaltSignal : RuntimeException() {
        override fun fillInStackTrace(): Throwable = this
    }

    // ────── Internals ──────

    /**
     * Alias-expansion hook for nested commands. Returning null (or an
     * empty list) means "not an alias, treat as a literal MUD command".
     *
     * ThreadLocal so parallel triggers don't clobber each other's expander.
     */
    val aliasExpander: ThreadLocal<((String) -> List<String>?)?> = ThreadLocal()
    /** Current alias nesting depth on this thread. */
    val aliasRecursionDepth: ThreadLocal<Int?> = ThreadLocal()
    /**
     * Line-level scheduler used to honor `#wait` inside a `{...}` body.
     * When set, bodies that contain a `#wait` post the continuation onto
     * this callback: `sched(ms, then)` should run `then` after `ms`
     * milliseconds. When null, `#wait` inside bodies is skipped.
     */
    val bodyScheduler: ThreadLocal<((Long, () -> Unit) -> Unit)?> = ThreadLocal()
    /**
     * Caps nested alias expansion per thread. `#alias a b` with `#alias b a` stops after 16 levels
     * and sends the last line as text.
     */
    private const val MAX_ALIAS_RECURSION = 16
    private const val MAX_SUBSTITUTE_PASSES = 10
    /**
     * Hook for active-wait visibility. Invoked with the delay in
     * milliseconds whenever a body `#wait` is handed to [bodyScheduler].
     */
    val waitRegistryHook: ThreadLocal<((Long) -> Unit)?> = ThreadLocal()


    /**
     * Matches only a whole line holding a non-negative decimal, so a negative or trailing text
     * never parses as a wait.
     */
    private val WAIT_REGEX = Regex("""^#wait\s+(\d+(?:\.\d+)?)$""", RegexOption.IGNORE_CASE)

    private val WHILE_RX = Regex("""(?i)^#while\b""")
    // Safety valve so a mis-authored `#while` can't pin the CPU forever.
    private const val MAX_WHILE_ITERS = 10_000

    private val SWITCH_RX = Regex("""(?i)^#switch\b""")
    private val FOREACH_RX = Regex("""(?i)^#foreach\b""")

    private val FORMAT_RX = Regex("""(?i)^#format\b""")

    private fun parseRepeatCount(cmd: String): Pair<Int, String> {
        if (!cmd.startsWith("#")) return 1 to cmd
        // "#3 north" gives (3, "north"). A count too large for Int fails toIntOrNull and falls
        // back to 1.
        val m = Regex("""^#(\d+)\s+(.+)$""").find(cmd) ?: return 1 to cmd
        val n = m.groupValues[1].toIntOrNull() ?: 1
        val rest = m.groupValues[2]
        // The count is clamped to 1..1000, so "#0 look" still runs once.
        return n.coerceIn(1, 1000) to rest
    }

    private fun substitute(
        text: String,
        captures: List<String>,
        vars: Map<String, String>,
        msdp: Map<String, String>,
    ): String {
        var out = text
        // %1..%N positional captures.
        // Highest first, so %10 is not read as %1 followed by "0".
        for ((i, value) in captures.withIndex().reversed()) {
            out = out.replace("%${i + 1}", value)
        }
        // @msdp.VAR and @name substitution, repeated until nothing changes
        // (bounded) so values that themselves contain references resolve.
        val msdpRx = Regex("""@msdp\.([A-Za-z_][A-Za-z0-9_]*)""")
        val varRx = Regex("""@([A-Za-z_][A-Za-z0-9_]*)""")
        var iter = 0
        // Fixed-point passes. If @a holds "@b" and @b holds "5", "@a" becomes "@b" and then "5".
        // If @a holds "x@a", the text grows each pass and stops after MAX_SUBSTITUTE_PASSES.
        while (iter < MAX_SUBSTITUTE_PASSES) {
            // In each pass `@msdp.VAR` is replaced before `@name`. Unknown names stay as written,
            // so the text stops changing and the loop exits.
            val next = varRx.replace(msdpRx.replace(out) { m -> msdp[m.groupValues[1]] ?: m.value }) { m ->
                val name = m.groupValues[1]
                // A leftover `@msdp.X` (unknown MSDP key) is kept literal instead of being treated
                // as a variable named "msdp".
                if (name == "msdp") m.value else vars[name] ?: m.value
            }
            if (next == out) return next
            iter++
            out = next
        }
        return out
    }

    // ────── #var ──────

    private fun handleVar(cmd: String, captures: List<String>, vars: MutableMap<String, String>, msdp: Map<String, String>,
                          noteFn: (String) -> Unit) {
        val trimmed = cmd.trim()
        val trimmedLower = trimmed.lowercase()
        // Bare `#var` (no args) lists every set variable.
        if (trimmedLower == "#var") {
            listAllVars(vars, noteFn)
            return
        }
        // `#var {name} {value}` sets a variable; the braces allow values
        // containing spaces. `#var name value` is the unbraced form.
        val bracePattern = Regex("""(?i)#var\s+\{([^}]+)\}\s+\{([^}]*)\}""")
        val (name, value) = when {
            bracePattern.containsMatchIn(cmd) -> {
                // The braced form allows an empty value but needs a non-empty name.
                bracePattern.find(cmd)?.let { it.groupValues[1].trim() to it.groupValues[2].trim() }
                    ?: ("" to "")
            }
            trimmedLower.startsWith("#var ") -> {
                // `substring(5)` drops "#var ". The limit of 2 keeps the spaces inside the value:
                // "#var msg go north" sets msg to "go north".
                val parts = trimmed.substring(5).trim().split(Regex("""\s+"""), limit = 2)
                if (parts.size == 1) {
                    val n = parts[0].trim()
                    // Getter: `#var foo` prints foo's current value, or
                    // notes that it isn't set.
                    if (n.isNotEmpty()) {
                        val current = vars[n]
                        if (current != null) noteFn("@$n = $current")
                        else noteFn("@$n is not set")
                    }
                    return
                }
                if (parts.size < 2) return
                parts[0] to parts[1]
            }
            else -> return
        }
        if (name.isEmpty()) return
        // A leading `@` is dropped, so "#var @hp 10" and "#var hp 10" set the same variable.
        val cleanName = if (name.startsWith("@")) name.substring(1) else name
        if (cleanName.isEmpty()) return
        // The value is substituted once, when set. Later changes to referenced variables don't
        // alter it.
        vars[cleanName] = substitute(value, captures, vars, msdp)
    }

    /** Dump every set variable, name-sorted. Used when the user types
     *  bare `#var` to see the current state of the variable store. */
    private fun listAllVars(vars: Map<String, String>, noteFn: (String) -> Unit) {
        if (vars.isEmpty()) {
            noteFn("(no variables set)")
            return
        }
        val sorted = vars.entries.sortedBy { it.key }
        // The name column is padded to the longest name, capped at 24. Longer names simply push
        // their value right.
        val longestName = sorted.maxOf { it.key.length }.coerceAtMost(24)
        noteFn("── Variables (${sorted.size}) ──")
        for ((k, v) in sorted) {
            val pad = k.padEnd(longestName)
            // Values over 80 characters show their first 80 characters plus an ellipsis.
            val clipped = if (v.length > 80) v.take(80) + "…" else v
            noteFn("@$pad = $clipped")
        }
    }

    // ────── #math ──────

    private fun handleMath(cmd: String, captures: List<String>, vars: MutableMap<String, String>,
                           msdp: Map<String, String>) {
        val trimmed = cmd.trim()
        val trimmedLower = trimmed.lowercase()
        // Unlike `#var`, the braced `#math` form requires a non-empty expression.
        val bracePattern = Regex("""(?i)#math\s+\{([^}]+)\}\s+\{([^}]+)\}""")
        val (name, expr) = when {
            bracePattern.containsMatchIn(cmd) -> {
                bracePattern.find(cmd)?.let { it.groupValues[1].trim() to it.groupValues[2].trim() }
                    ?: ("" to "")
            }
            trimmedLower.startsWith("#math ") -> {
                val parts = trimmed.substring(6).trim().split(Regex("""\s+"""), limit = 2)
                if (parts.size < 2) return
                parts[0] to parts[1]
            }
            else -> return
        }
        if (name.isEmpty()) return
        val cleanName = if (name.startsWith("@")) name.substring(1) else name
        if (cleanName.isEmpty()) return
        val substituted = substitute(expr, captures, vars, msdp)
        // Stored as a decimal string. An unparseable expression stores "0".
        vars[cleanName] = evaluateExpression(substituted, vars).toString()
    }

    // ────── #if ──────

    /**
     * Extract brace-balanced arguments from the `#if` command string.
     *
     * Supports the 3-arg form (`#if {cond} {then} {else}` — run `then`
     * when cond is truthy, `else` otherwise) and the 2-arg form
     * (`#if {cond} {body}`) optionally followed by `#elseif {cond} {body}`
     * clauses and a final `#else {body}`. A char-level brace matcher is
     * used so nested `{` inside an argument doesn't terminate capture.
     */
    private fun handleIf(cmd: String, captures: List<String>, vars: MutableMap<String, String>,
                         msdp: Map<String, String>, sendFn: (String) -> Unit, noteFn: (String) -> Unit,
                         timerFn: (String, String) -> Boolean) {
        val ifRx = Regex("""(?i)^\s*#if\b""")
        val ifStart = ifRx.find(cmd)?.range?.last?.plus(1) ?: return

        // 3-arg form: #if {c} {t} {e}
        extractBracedArgs(cmd, ifStart, 3)?.let { triple ->
            val cond = triple[0].trim()
            if (cond.isEmpty()) {
                com.bravitix.client.ScriptDebug.error("#if: empty condition in ${cmd.take(80)}")
                return
            }
            val substituted = substitute(cond, captures, vars, msdp)
            val result = evaluateCondition(substituted, vars)
            val body = if (result) triple[1] else triple[2]
            if (com.bravitix.client.ScriptDebug.enabled) {
                com.bravitix.client.ScriptDebug.emit(
                    com.bravitix.client.ScriptDebug.Category.IF_EVAL,
                    "#if {$substituted} = $result → ${if (result) "THEN" else "ELSE"} (3-arg)")
            }
            runIfBody(body, captures, vars, msdp, sendFn, noteFn, timerFn)
            return
        }

        // Walk #elseif / #else clauses so a failed #if can fall through.
        val first = extractBracedArgs(cmd, ifStart, 2) ?: run {
            com.bravitix.client.ScriptDebug.error("#if: brace mismatch in ${cmd.take(80)}")
            return
        }
        val cond = first[0].trim()
        val body = first[1]
        if (cond.isEmpty()) {
            com.bravitix.client.ScriptDebug.error("#if: empty condition in ${cmd.take(80)}")
            return
        }
        val chain: MutableList<IfClause> = mutableListOf(
            IfClause(cond, body)
        )
        var pos = advancePastBracedArgs(cmd, ifStart, 2)
        val elseifRx = Regex("""(?i)^#elseif\b""")
        val elseRx = Regex("""(?i)^#else\b""")
        while (pos < cmd.length) {
            val rest = cmd.substring(pos).trimStart()
            if (rest.isEmpty()) break
            // Leading whitespace trimmed from `rest`. Parsing runs on `rest`, while `pos` must
            // advance in `cmd` coordinates, so this count is added back.
            val trimmedOffset = cmd.length - pos - rest.length
            val elseifM = elseifRx.find(rest)
            val elseM = elseRx.find(rest)
            if (elseifM != null) {
                val parsed = extractBracedArgs(rest, elseifM.range.last + 1, 2)
                if (parsed == null) {
                    com.bravitix.client.ScriptDebug.error("#elseif: expected {cond} {body} in ${cmd.take(120)}")
                    break
                }
                chain.add(IfClause(parsed[0].trim(), parsed[1]))
                pos += trimmedOffset + advancePastBracedArgs(rest, elseifM.range.last + 1, 2)
                continue
            }
            if (elseM != null) {
                val parsed = extractBracedArgs(rest, elseM.range.last + 1, 1)
                if (parsed == null) {
                    com.bravitix.client.ScriptDebug.error("#else: expected {body} in ${cmd.take(120)}")
                } else {
                    chain.add(IfClause(null, parsed[0]))
                }
                break
            }
            // Text after the last clause that is neither `#elseif` nor `#else` ends the chain and
            // is ignored.
            break
        }
        for ((i, clause) in chain.withIndex()) {
            val clauseCond = clause.cond
            if (clauseCond == null) {
                if (com.bravitix.client.ScriptDebug.enabled) {
                    com.bravitix.client.ScriptDebug.emit(
                        com.bravitix.client.ScriptDebug.Category.IF_EVAL,
                        "#if chain → ELSE branch (no prior cond matched)")
                }
                runIfBody(clause.body, captures, vars, msdp, sendFn, noteFn, timerFn)
                return
            }
            val substituted = substitute(clauseCond, captures, vars, msdp)
            val result = evaluateCondition(substituted, vars)
            if (com.bravitix.client.ScriptDebug.enabled) {
                com.bravitix.client.ScriptDebug.emit(
                    com.bravitix.client.ScriptDebug.Category.IF_EVAL,
                    "${if (i == 0) "#if" else "#elseif[$i]"} {$substituted} = $result " +
                        (if (result) "→ BRANCH FIRED" else "→ skip"))
            }
            if (result) {
                runIfBody(clause.body, captures, vars, msdp, sendFn, noteFn, timerFn)
                return
            }
        }
        if (com.bravitix.client.ScriptDebug.enabled) {
            com.bravitix.client.ScriptDebug.emit(
                com.bravitix.client.ScriptDebug.Category.IF_EVAL,
                "#if chain → no branch matched, no #else, skipping")
        }
    }

    // ────── Structural blocks (#while / #switch / #foreach / #format) ──────

    private fun handleWhile(cmd: String, captures: List<String>, vars: MutableMap<String, String>,
                            msdp: Map<String, String>, sendFn: (String) -> Unit, noteFn: (String) -> Unit,
                            timerFn: (String, String) -> Boolean) {
        val trimmed = cmd.trim()
        val m = WHILE_RX.find(trimmed) ?: return
        val after = m.range.last + 1
        val args = extractBracedArgs(trimmed, after, 2)
        if (args == null) {
            noteFn("[#while] usage: #while {condition} {body}")
            return
        }
        val condRaw = args[0].trim()
        val body = args[1]
        if (condRaw.isEmpty()) {
            noteFn("[#while] empty condition")
            return
        }
        // Brace-aware split of the body so an inline `{...}` block with
        // internal `;`s stays one part.
        val bodyParts = splitBraceBalanced(body, ";\n")
        if (bodyParts.isEmpty()) return

        // Iteration state lives on a `loop()` chain: the synchronous case
        // runs the loop body inline, the async case re-enters `loop()` from
        // the continuation's afterAsync callback.
        var iter = 0
        fun loop() {
            while (iter < MAX_WHILE_ITERS) {
                val substituted = substitute(condRaw, captures, vars, msdp)
                // The condition is substituted again on every pass, so `#var` / `#math` changes
                // made by the body are seen.
                if (!evaluateCondition(substituted, vars)) return
                iter++
                val outcome = runBodyParts(
                    parts = bodyParts,
                    startIdx = 0,
                    captures = captures,
                    vars = vars,
                    msdp = msdp,
                    sendFn = sendFn,
                    noteFn = noteFn,
                    timerFn = timerFn,
                    afterAsync = { childOutcome ->
                        if (childOutcome != BodyOutcome.BREAK) loop()
                    },
                )
                when (outcome) {
                    BodyOutcome.BREAK -> return
                    BodyOutcome.CONTINUE, BodyOutcome.COMPLETED -> { /* loop iterates */ }
                    BodyOutcome.ASYNC -> return  // resume via afterAsync callback
                }
            }
            // Reached only when the cap stops the loop; a false condition or BREAK returns
            // earlier.
            noteFn("[#while] hit iteration cap ($MAX_WHILE_ITERS) — aborting")
        }
        loop()
    }

    private fun handleSwitch(cmd: String, captures: List<String>, vars: MutableMap<String, String>,
                             msdp: Map<String, String>, sendFn: (String) -> Unit, noteFn: (String) -> Unit,
                             timerFn: (String, String) -> Boolean) {
        val trimmed = cmd.trim()
        val m = SWITCH_RX.find(trimmed) ?: return
        val args = extractBracedArgs(trimmed, m.range.last + 1, 2)
        if (args == null) {
            noteFn("[#switch] usage: #switch {value} { #case {x} {body}; #default {body} }")
            return
        }
        // Case patterns are compared to this value as exact, case-sensitive strings after
        // substitution and trimming.
        val switchExpr = substitute(args[0].trim(), captures, vars, msdp).trim()
        val block = args[1]

        var matchedBody: String? = null
        var defaultBody: String? = null
        var pos = 0
        while (pos < block.length) {
            while (pos < block.length && (block[pos].isWhitespace() || block[pos] == ';')) pos++
            if (pos >= block.length) break
            val tail = block.substring(pos)
            val lower = tail.lowercase()
            if (lower.startsWith("#case")) {
                val args2 = extractBracedArgs(block, pos + 5, 2)
                if (args2 == null) {
                    noteFn("[#switch] malformed #case (expected {pattern} {body})")
                    return
                }
                pos = advancePastBracedArgs(block, pos + 5, 2)
                // The first matching `#case` wins. Later cases are still parsed, and a malformed
                // one aborts the whole switch even after a match.
                if (matchedBody == null) {
                    val pattern = substitute(args2[0].trim(), captures, vars, msdp).trim()
                    if (pattern == switchExpr) matchedBody = args2[1]
                }
                continue
            }
            if (lower.startsWith("#default")) {
                val args2 = extractBracedArgs(block, pos + 8, 1)
                if (args2 == null) {
                    noteFn("[#switch] malformed #default (expected {body})")
                    return
                }
                pos = advancePastBracedArgs(block, pos + 8, 1)
                // With several `#default` clauses, the last one is used.
                defaultBody = args2[0]
                continue
            }
            // Anything else between clauses — skip to the next `;` and keep
            // looking.
            pos = block.indexOf(';', pos).let { if (it < 0) block.length else it + 1 }
        }

        // With no matching case and no default, nothing runs.
        val chosen = matchedBody ?: defaultBody ?: return
        // The body's outcome is discarded, so a `#break` / `#continue` inside the chosen body ends
        // only this switch body.
        runBodyParts(splitBraceBalanced(chosen, ";\n"),
            startIdx = 0,
            captures = captures,
            vars = vars,
            msdp = msdp,
            sendFn = sendFn,
            noteFn = noteFn,
            timerFn = timerFn,
            afterAsync = { },
        )
    }

    private fun handleForeach(cmd: String, captures: List<String>, vars: MutableMap<String, String>,
                              msdp: Map<String, String>, sendFn: (String) -> Unit, noteFn: (String) -> Unit,
                              timerFn: (String, String) -> Boolean) {
        val trimmed = cmd.trim()
        val m = FOREACH_RX.find(trimmed) ?: return
        val args = extractBracedArgs(trimmed, m.range.last + 1, 3)
        if (args == null) {
            noteFn("[#foreach] usage: #foreach {list} {varname} {body}")
            return
        }
        val listRaw = substitute(args[0], captures, vars, msdp)
        val varNameRaw = args[1].trim()
        val body = args[2]
        val varName = varNameRaw.removePrefix("@")
        if (varName.isEmpty()) {
            noteFn("[#foreach] empty variable name")
            return
        }
        // List separators: `;` and `,` both work.
        val items = listRaw.split(';', ',').map { it.trim() }.filter { it.isNotEmpty() }
        if (items.isEmpty()) return
        val bodyParts = splitBraceBalanced(body, ";\n")

        // Iterate items sequentially with the same async-resume
        // pattern as `handleWhile`.
        var idx = 0
        fun runOne() {
            while (idx < items.size) {
                val item = items[idx]
                // The loop variable is left holding the last item after the loop ends.
                vars[varName] = item
                // Advanced before the body runs, so a resumed `runOne()` continues with the next
                // item.
                idx++
                val outcome = runBodyParts(
                    parts = bodyParts,
                    startIdx = 0,
                    captures = captures,
                    vars = vars,
                    msdp = msdp,
                    sendFn = sendFn,
                    noteFn = noteFn,
                    timerFn = timerFn,
                    afterAsync = { childOutcome ->
                        if (childOutcome != BodyOutcome.BREAK) runOne()
                    },
                )
                when (outcome) {
                    BodyOutcome.BREAK -> return
                    BodyOutcome.ASYNC -> return
                    BodyOutcome.CONTINUE, BodyOutcome.COMPLETED -> { /* next item */ }
                }
            }
        }
        runOne()
    }

    private fun handleFormat(cmd: String, captures: List<String>, vars: MutableMap<String, String>,
                             msdp: Map<String, String>, noteFn: (String) -> Unit) {
        val trimmed = cmd.trim()
        val m = FORMAT_RX.find(trimmed) ?: return
        val args = mutableListOf<String>()
        var pos = m.range.last + 1
        while (pos < trimmed.length) {
            while (pos < trimmed.length && trimmed[pos].isWhitespace()) pos++
            if (pos >= trimmed.length) break
            // Argument collection stops at the first token that isn't a braced block.
            val one = extractBracedArgs(trimmed, pos, 1) ?: break
            args.add(one[0])
            pos = advancePastBracedArgs(trimmed, pos, 1)
        }
        if (args.size < 2) {
            noteFn("[#format] usage: #format {dest} {template} [{arg1} {arg2} ...]")
            return
        }
        val destRaw = args[0].trim().removePrefix("@")
        val template = args[1]
        val placeholders = args.drop(2)
        if (destRaw.isEmpty()) {
            noteFn("[#format] empty destination variable name")
            return
        }
        val substitutedPlaceholders = placeholders.map { substitute(it, captures, vars, msdp) }
        var out = template
        for ((i, v) in substitutedPlaceholders.withIndex()) {
            // "#format {out} {$1 has $2} {Bob} {5}" gives "Bob has 5". `$*` takes all arguments
            // joined by single spaces.
            out = out.replace("\$${i + 1}", v)
        }
        out = out.replace("\$*", substitutedPlaceholders.joinToString(" "))
        vars[destRaw] = substitute(out, captures, vars, msdp)
    }

    /** Like [extractBracedArgs] but only returns the index just past the
     *  last of up to `count` `{…}` blocks. */
    private fun advancePastBracedArgs(s: String, from: Int, count: Int): Int {
        var i = from
        var remaining = count
        while (remaining > 0 && i < s.length) {
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length || s[i] != '{') return i
            i++
            var depth = 1
            while (i < s.length && depth > 0) {
                when (s[i]) {
                    '{' -> depth++
                    '}' -> depth--
                }
                i++
            }
            remaining--
        }
        return i
    }

    // ────── #note / #timer ──────

    /**
     * `#note {text}` emits a client-side note to the terminal. Pure
     * display — never sent to the MUD.
     */
    private fun handleNote(cmd: String, captures: List<String>, vars: Map<String, String>,
                            msdp: Map<String, String>, noteFn: (String) -> Unit) {
        val trimmed = cmd.trim()
        val lower = trimmed.lowercase()
        // The braced body may not contain `}`. The unbraced form takes everything after "#note ".
        val bracePattern = Regex("""(?i)#note\s+\{([^}]*)\}""")
        val body = when {
            bracePattern.containsMatchIn(cmd) -> bracePattern.find(cmd)?.groupValues?.get(1)?.trim() ?: ""
            lower.startsWith("#note ") -> trimmed.substring(6).trim()
            else -> return
        }
        if (body.isEmpty()) return
        noteFn(substitute(body, captures, vars, msdp))
    }

    /**
     * `#timer start|stop|toggle <name>` — control a named timer at
     * runtime. `timerFn` resolves the name and dispatches; this handler
     * only substitutes %N/@var and emits a note if the timer name doesn't
     * resolve.
     */
    private fun handleTimer(cmd: String, captures: List<String>, vars: Map<String, String>,
                             msdp: Map<String, String>, timerFn: (String, String) -> Boolean,
                             noteFn: (String) -> Unit) {
        val trimmed = cmd.trim()
        com.bravitix.client.DiagnosticLogger.log("CmdProc", "handleTimer fired with cmd=\"$cmd\" trimmed=\"$trimmed\"")
        // `substring(6)` drops "#timer"; dispatch only reaches here for commands starting with
        // "#timer ".
        val rest = trimmed.substring(6).trim()
        if (rest.isEmpty()) {
            noteFn("Usage: #timer start|stop|toggle <name>")
            return
        }
        val spaceIdx = rest.indexOf(' ')
        if (spaceIdx < 0) {
            noteFn("Usage: #timer start|stop|toggle <name>  (missing name after '$rest')")
            return
        }
        val action = rest.substring(0, spaceIdx).lowercase()
        // Only the action is lowercased. The name keeps its case and may contain spaces.
        if (action !in setOf("start", "stop", "toggle")) {
            noteFn("#timer action must be start, stop, or toggle (got '$action')")
            return
        }
        val nameRaw = rest.substring(spaceIdx + 1).trim()
        if (nameRaw.isEmpty()) {
            noteFn("#timer $action needs a timer name")
            return
        }
        val name = substitute(nameRaw, captures, vars, msdp)
        // A false return means `timerFn` could not resolve the name.
        if (!timerFn(action, name)) {
            noteFn("No timer named '$name' (check Tools -> Timers).")
        }
    }

    // ────── Expression parser ──────

    /**
     * Integer arithmetic evaluator. Supports `+ - * /`, parens, unary
     * minus and integer `@var` lookups. Returns `Long`; any failure
     * yields 0.
     */
    private fun evaluateExpression(expr: String, vars: Map<String, String>): Long {
        return try {
            val trimmed = expr.trim()
            if (trimmed.isEmpty()) 0L
            else ExprParser(trimmed, vars).parse()
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Recursive-descent arithmetic parser. Walks `expr` with a single
     * cursor; nesting is expressed by calling the parser recursively for
     * each precedence tier. Exceptions propagate to the caller
     * [evaluateExpression] which catches and returns 0.
     */
    private class ExprParser(private val expr: String, private val vars: Map<String, String>) {
        private var pos = 0

        fun parse(): Long = parseAddSub()

        private fun skipSpace() { while (pos < expr.length && expr[pos].isWhitespace()) pos++ }

        private fun parseAddSub(): Long {
            var result = parseMulDiv()
            while (true) {
                skipSpace()
                if (pos >= expr.length) break
                when (expr[pos]) {
                    '+' -> { pos++; result += parseMulDiv() }
                    '-' -> { pos++; result -= parseMulDiv() }
                    else -> return result
                }
            }
            return result
        }

        private fun parseMulDiv(): Long {
            var result = parseAtom()
            while (true) {
                skipSpace()
                if (pos >= expr.length) break
                when (expr[pos]) {
                    '*' -> { pos++; result *= parseAtom() }
                    '/' -> { pos++; val b = parseAtom(); result = if (b == 0L) 0L else result / b }
                    else -> return result
                }
            }
            return result
        }

        private fun parseAtom(): Long {
            skipSpace()
            if (pos >= expr.length) return 0L
            val ch = expr[pos]
            when {
                ch == '(' -> {
                    pos++
                    val v = parseAddSub()
                    skipSpace()
                    // A missing `)` is tolerated: "(1+2" gives 3.
                    if (pos < expr.length && expr[pos] == ')') pos++
                    return v
                }
                // Unary minus binds tighter than `*`: "-2*3" parses as (-2)*3, giving -6. "--5"
                // gives 5.
                ch == '-' -> { pos++; return -parseAtom() }
                ch == '@' -> {
                    pos++
                    val start = pos
                    while (pos < expr.length && (expr[pos].isLetterOrDigit() || expr[pos] == '_')) pos++
                    val name = expr.substring(start, pos)
                    // An unknown name or a non-integer value yields 0; "12.5" gives 0.
                    val raw = vars[name] ?: return 0L
                    return raw.toLongOrNull() ?: 0L
                }
                ch.isDigit() -> {
                    val start = pos
                    // A digit run too long for Long fails toLongOrNull and gives 0.
                    while (pos < expr.length && expr[pos].isDigit()) pos++
                    return expr.substring(start, pos).toLongOrNull() ?: 0L
                }
                else -> { pos++; return 0L }  // skip unhandled char
            }
        }
    }

    /**
     * If [cond] is wrapped in a single pair of balanced parens, strip one
     * level and trim again. Deeper wrapping gets peeled one level at a
     * time by recursion in `evaluateCondition`.
     */
    private fun stripOuterParens(cond0: String): String {
        var c = cond0
        if (c.length >= 2 && c.startsWith("(") && c.endsWith(")")) {
            // Verify the parens pair: walk with a quote+depth scan.
            // If the outer close-paren matches the first open, dropping
            // both is safe.
            var depth = 0
            var inQuote = false
            var quoteChar = ' '
            var ok = true
            for (i in 0 until c.length) {
                val ch = c[i]
                if (inQuote) {
                    // Parens inside quotes are ignored, so "('(')" still counts as one wrapping
                    // pair.
                    if (ch == quoteChar) inQuote = false
                } else when (ch) {
                    '"', '\'' -> { inQuote = true; quoteChar = ch }
                    '(' -> depth++
                    ')' -> {
                        depth--
                        if (depth == 0 && i != c.length - 1) { ok = false; break }
                    }
                }
            }
            if (!ok) return c
            c = c.substring(1, c.length - 1).trim()
        }
        return c
    }

    /**
     * Split [cond] on a top-level [op] token. "Top-level" means
     * outside a `(...)` group AND outside a quoted string.
     */
    private fun splitTopLevel(cond: String, op: String): List<String> {
        if (op.isEmpty()) return listOf(cond)
        val parts = mutableListOf<String>()
        var depth = 0
        var inQuote = false
        var quoteChar = ' '
        var start = 0
        var i = 0
        while (i < cond.length) {
            val ch = cond[i]
            if (inQuote) {
                if (ch == quoteChar) inQuote = false
                i++
                continue
            }
            when (ch) {
                '"', '\'' -> { inQuote = true; quoteChar = ch; i++ }
                '(' -> { depth++; i++ }
                ')' -> { depth--; i++ }
                else -> {
                    if (depth == 0 && i + op.length <= cond.length
                        && cond.regionMatches(i, op, 0, op.length)
                    ) {
                        parts.add(cond.substring(start, i))
                        i += op.length
                        start = i
                    } else {
                        i++
                    }
                }
            }
        }
        // The final segment is always added, so a condition without `op` comes back as a
        // one-element list.
        parts.add(cond.substring(start))
        return parts
    }

    /**
     * Leaf comparison evaluator. Runs once the top-level ||/&& split has
     * been exhausted, so this is what actually handles `a == b` etc.
     * A leaf without a comparison operator is false.
     */
    private fun evaluateLeaf(cond: String, vars: Map<String, String>): Boolean {
        try {
            // (A) Try relational operators first: >=, <=, ==, !=
            val relMatch = Regex("""([^<>=!]+)(>=|<=|==|!=)([^<>=!]+)""").find(cond)

            if (relMatch != null) {
                val leftStr = relMatch.groupValues[1].trim()
                val rightStr = relMatch.groupValues[3].trim()
                val op = relMatch.groupValues[2]

                // Equality compares numerically only when neither side has
                // letters once @var names are removed; otherwise the two
                // sides are compared as text.
                if (op == "==" || op == "!=") {
                    val varName = Regex("@[A-Za-z_][A-Za-z0-9_]*")
                    val leftRaw = leftStr.replace(varName, "")
                    val rightRaw = rightStr.replace(varName, "")
                    val hasTextLeft = leftRaw.any { it.isLetter() }
                    val hasTextRight = rightRaw.any { it.isLetter() }

                    // "05 == 5" and "1+1 == 2" compare numerically and are true. "abc == ABC"
                    // compares text exactly and is false.
                    if (!hasTextLeft && !hasTextRight) {
                        val leftVal = evaluateExpression(leftStr, vars)
                        val rightVal = evaluateExpression(rightStr, vars)
                        return if (op == "==") leftVal == rightVal else leftVal != rightVal
                    }
                    val same = leftStr == rightStr
                    return if (op == "==") same else !same
                } else {
                    // >= and <= are always numeric
                    val leftVal = evaluateExpression(leftStr, vars)
                    val rightVal = evaluateExpression(rightStr, vars)
                    return if (op == ">=") leftVal >= rightVal else leftVal <= rightVal
                }
            }

            // (B) Fallback for single > or <
            val singleMatch = Regex("""([^<>]+)([<>])([^<>]+)""").find(cond)
            if (singleMatch != null) {
                val leftStr = singleMatch.groupValues[1].trim()
                val op = singleMatch.groupValues[2]
                val rightStr = singleMatch.groupValues[3].trim()

                val leftVal = evaluateExpression(leftStr, vars)
                val rightVal = evaluateExpression(rightStr, vars)

                return if (op == ">") leftVal > rightVal else leftVal < rightVal
            }

            // A leaf with no comparison, such as "1" or a bare variable value, is false.
            return false
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Compound-conditional evaluator. Top-level split on `||` (OR,
     * lowest precedence) then `&&` (AND); recurses per segment.
     * Parens in the input get respected via depth tracking so
     * `(a||b)&&(c||d)` works as expected.
     */
    private fun evaluateCondition(cond0: String, vars: Map<String, String>): Boolean {
        val cond = stripOuterParens(cond0.trim())
        // An empty or "()" condition is false.
        if (cond.isEmpty()) return false

        // Split on top-level `||` first — OR has lower precedence.
        val orParts = splitTopLevel(cond, "||")
        // OR splits first, giving it lower precedence: "a||b&&c" means a || (b && c).
        if (orParts.size > 1) return orParts.any { evaluateCondition(it, vars) }
        // Then top-level `&&`.
        val andParts = splitTopLevel(cond, "&&")
        if (andParts.size > 1) return andParts.all { evaluateCondition(it, vars) }
        // Single leaf — peel any further wrapping parens.
        if (cond.startsWith("(") && cond.endsWith(")") && cond != stripOuterParens(cond)) {
            return evaluateCondition(stripOuterParens(cond), vars)
        }
        return evaluateLeaf(cond, vars)
    }
}
