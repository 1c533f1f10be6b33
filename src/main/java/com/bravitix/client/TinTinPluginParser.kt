package com.bravitix.client

import java.util.UUID

/**
 * Parses TinTin++ (.tin) configuration content into a [TinTinPlugin].
 *
 * Supported directives:
 *   #action {pattern} {command}          → [Trigger]  (%1–%9 → captures)
 *   #tick {name} {cmd} {delay_sec}       → [Timer]
 *   #variable {name} {value}             → [Variable]
 *   #alias {keyword} {commands}          → [Alias]
 *   #al {keyword} {commands}             → [Alias]  (short form)
 *
 * `#nop` and other display/session directives are silently skipped. Unknown
 * directives and parse errors are collected and returned in [TinTinPlugin.errors].
 *
 * Braces `{…}` delimit multi-word arguments. Nested braces are preserved as-is.
 * Lines starting with `/` or `;` are treated as comments and skipped.
 * Consecutive `#` commands may be separated by whitespace or newlines.
 */
object TinTinPluginParser {

    /**
     * Never throws for malformed input; each bad directive adds a message to errors and
     * parsing continues with the next one.
     */
    fun parse(name: String, text: String): TinTinPlugin {
        val aliases  = mutableListOf<Alias>()
        val triggers = mutableListOf<Trigger>()
        val timers   = mutableListOf<Timer>()
        val vars     = mutableListOf<Variable>()
        val errors   = mutableListOf<String>()

        // Drop comment lines
        val clean = stripComments(text)

        var i = 0
        while (i < clean.length) {
            // Skip whitespace / blank
            while (i < clean.length && clean[i].isWhitespace()) i++
            if (i >= clean.length) break

            // Text that isn't a directive is skipped up to the next '#', even one in mid-line, and
            // is reported only if it holds non-whitespace.
            if (clean[i] != '#') {
                // Loose text before any directive — skip until next # or EOF
                val next = clean.indexOf('#', i)
                val loose = if (next < 0) clean.substring(i) else clean.substring(i, next)
                if (loose.isNotBlank()) errors.add("Unexpected text before next directive: ${loose.trim().take(60)}")
                i = if (next < 0) clean.length else next
                continue
            }

            // Read directive keyword
            i++ // skip #
            var j = i
            // If '#' is followed by no letter, digit or underscore, the directive is empty and
            // gets reported as "Unknown directive: #".
            while (j < clean.length && (clean[j].isLetterOrDigit() || clean[j] == '_')) j++
            val directive = clean.substring(i, j).lowercase()
            i = j

            // Collect brace-delimited and plain-token arguments
            val args = mutableListOf<String>()
            var line_done = false
            // Arguments end at the first newline outside braces, but a braced argument may span
            // lines because readBracedArg consumes newlines inside it.
            while (i < clean.length && !line_done) {
                // skip horizontal whitespace
                while (i < clean.length && clean[i].isWhitespace() && clean[i] != '\n' && clean[i] != '\r') i++
                if (i >= clean.length) break
                when {
                    clean[i] == '{' -> {
                        val (arg, next) = readBracedArg(clean, i)
                        args.add(arg)
                        i = next
                    }
                    clean[i] == '\n' || clean[i] == '\r' -> {
                        line_done = true
                        while (i < clean.length && (clean[i] == '\n' || clean[i] == '\r')) i++
                    }
                    else -> {
                        // plain token
                        var k = i
                        // A plain token ends only at whitespace, so "#tick t look 5" yields three
                        // arguments.
                        while (k < clean.length && !clean[k].isWhitespace()) k++
                        args.add(clean.substring(i, k))
                        i = k
                    }
                }
            }

            // Dispatch
            try {
                when (directive) {
                    "action", "act" -> {
                        if (args.size < 2) {
                            errors.add("#$directive needs {pattern} {commands}")
                            // i is already past this directive's arguments, so moving on to the
                            // next loop pass cannot re-read it.
                            continue
                        }
                        val (pat, cmd) = args[0] to args[1]
                        val regex = ttPatternToRegex(pat)
                        // The raw TinTin pattern is kept as the name, and the converted regex is
                        // kept as the pattern.
                        triggers.add(Trigger(id = UUID.randomUUID().toString(), name = pat, pattern = regex, commands = cmd, enabled = true, false, true))
                    }
                    "alias", "al" -> {
                        if (args.size < 2) {
                            errors.add("#$directive needs {keyword} {commands}")
                            continue
                        }
                        // The keyword is stored unchanged as the alias, with no regex
                        // conversion.
                        aliases.add(Alias(id = UUID.randomUUID().toString(), name = args[0], alias = args[0], commands = args[1], enabled = true))
                    }
                    "tick" -> {
                        if (args.size < 3) {
                            errors.add("#tick needs {name} {commands} {interval}")
                            continue
                        }
                        // A non-integer interval is reported but still creates the timer, using 10
                        // seconds.
                        val secs = args[2].toIntOrNull() ?: run { errors.add("#tick interval not an integer: ${args[2]}"); 10 }
                        timers.add(Timer(id = UUID.randomUUID().toString(), name = args[0], intervalSec = secs, type = "repeat", commands = args[1], enabled = true))
                    }
                    "variable", "var" -> {
                        if (args.size < 2) {
                            errors.add("#$directive needs {name} {value}")
                            continue
                        }
                        vars.add(Variable(id = UUID.randomUUID().toString(), name = args[0], value = args[1]))
                    }
                    "nop", "highlight", "gag", "config", "info", "help", "session",
                    "ses", "sub", "substitute", "high", "path" -> { /* silently skip */ }
                    else -> errors.add("Unknown directive: #$directive (skipped)")
                }
            } catch (e: Exception) {
                errors.add("Error processing #$directive: ${e.message}")
            }
        }

        return TinTinPlugin(
            name = name,
            aliases = aliases,
            triggers = triggers,
            timers = timers,
            variables = vars,
            errors = errors
        )
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Remove lines that are pure comments (`/` or `;` at start) from the text. */
    private fun stripComments(text: String): String {
        val sb = StringBuilder(text.length)
        for (line in text.lineSequence()) {
            val stripped = line.trimStart()
            // Lines that are blank or start with '/' or ';' after leading whitespace become empty
            // lines rather than being removed.
            if (stripped.isEmpty() || stripped.startsWith("/") || stripped.startsWith(";")) {
                sb.append('\n')   // keep the line count unchanged
            } else {
                sb.append(line).append('\n')
            }
        }
        return sb.toString()
    }

    /**
     * Read a `{…}` block starting at [start] (must point at `{`).
     * Handles nested braces. Returns (content, indexAfterClosingBrace).
     */
    private fun readBracedArg(s: String, start: Int): Pair<String, Int> {
        require(s[start] == '{') { "readBracedArg called at non-{" }
        val sb = StringBuilder()
        var depth = 1
        var i = start + 1
        // An unclosed brace consumes the rest of the text without an error and returns s.length as
        // the next index.
        while (i < s.length && depth > 0) {
            when {
                // The backslash is dropped and the next character is kept literally, so an escaped
                // brace does not change the depth: "{a\}b}" gives "a}b".
                s[i] == '\\' && i + 1 < s.length -> {
                    sb.append(s[i + 1])
                    i += 2
                }
                s[i] == '{' -> {
                    depth++
                    sb.append(s[i])
                    i++
                }
                s[i] == '}' -> {
                    depth--
                    if (depth > 0) sb.append(s[i])
                    i++
                }
                else -> {
                    sb.append(s[i])
                    i++
                }
            }
        }
        return sb.toString() to i
    }

    /**
     * Convert a TinTin++ action pattern to a Java regex string.
     * `%1`–`%9` capture up to the next literal character; a trailing one takes the rest of the line.
     * A leading `^` stays an anchor; all other regex special characters are escaped.
     */
    private fun ttPatternToRegex(pat: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < pat.length) {
            val c = pat[i]
            when {
                // Only one digit is taken: "%1 tells you %2" becomes "(.+?) tells you (.+?)", and
                // "%10" becomes a capture followed by a literal "0".
                c == '%' && i + 1 < pat.length && pat[i + 1].isDigit() -> {
                    sb.append(if (i + 2 == pat.length) "(.+)" else "(.+?)")
                    i += 2
                }
                // A leading '^' stays the line-start anchor.
                c == '^' && i == 0 -> { sb.append(c); i++ }
                // A '%' not followed by a digit falls through to the else branch and stays a
                // literal character.
                c in "\\.^\$*+?()[]{}|" -> {
                    sb.append('\\'); sb.append(c); i++
                }
                else -> { sb.append(c); i++ }
            }
        }
        return sb.toString()
    }
}
