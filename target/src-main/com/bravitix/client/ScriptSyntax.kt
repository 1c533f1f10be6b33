package com.bravitix.client

/**
 * Lightweight tokenizer for tool-window scripts (alias / tick / trigger /
 * variable bodies and the `commands` field on each).
 *
 * NOT a parser — this is just visual classification so the user sees
 * what's a directive versus a literal command vs. a `$var` reference.
 *
 * Token kinds, in match priority order:
 *   - [Kind.COMMENT]    — `;; …` to end of line
 *   - [Kind.BRACE]      — `{` or `}`
 *   - [Kind.DIRECTIVE]  — `#alias`, `#wait`, `#if`, etc.
 *   - [Kind.VAR]        — `$name`, `%name`, `$1`, `$*`, `@tbl.key`
 *   - [Kind.NUMBER]     — bare numeric literals
 */
object ScriptSyntax {

    enum class Kind { DIRECTIVE, BRACE, VAR, NUMBER, COMMENT }

    /** Directive names recognised after `#`. */
    private val DIRECTIVES = setOf(
        "alias", "al", "action", "act", "trigger", "tick", "timer",
        "variable", "var", "nop",
        "if", "elseif", "else", "while",
        "switch", "case", "default",
        "foreach",
        "break", "continue", "halt",
        "math", "wait", "note", "format",
    )

    /**
     * A single classified region in the source string. [start] is
     * inclusive, [end] is exclusive — pass directly to
     * `setSpan(span, startIdx, endIdx, SPAN_EXCLUSIVE_EXCLUSIVE)` or
     * `substring(start, end)`.
     */
    data class Span(val start: Int, val end: Int, val kind: Kind)

    /**
     * Walk [src] left-to-right and return every classified token. Comments
     * and braces are emitted as whole units (no nesting tracking — nested
     * `{}` stay flat).
     */
    fun tokenize(src: String): List<Span> {
        val out = ArrayList<Span>()
        var i = 0
        val n = src.length

        while (i < n) {
            val c = src[i]

            // `;;` comment to end of line
            if (c == ';' && i + 1 < n && src[i + 1] == ';') {
                // The span stops before '\n', which is then skipped as plain text.
                var j = i
                while (j < n && src[j] != '\n') j++
                out += Span(i, j, Kind.COMMENT)
                i = j
                continue
            }

            // `{` or `}`
            if (c == '{' || c == '}') {
                out += Span(i, i + 1, Kind.BRACE)
                i++
                continue
            }

            // `#name` — directive
            if (c == '#') {
                var j = i + 1
                // The name is lowercased, so "#WAIT" highlights like "#wait".
                while (j < n && (src[j].isLetterOrDigit() || src[j] == '_')) j++
                val name = src.substring(i + 1, j).lowercase()
                if (name.isNotEmpty() && name[0].isLetter() && DIRECTIVES.contains(name)) {
                    out += Span(i, j, Kind.DIRECTIVE)
                }
                // Even non-directives advance past `#word` so we don't
                // re-scan it character-by-character as text.
                i = j
                continue
            }

            // `$name`, `%name`, `$123`, `$*`, or `@tbl.key`
            if (c == '$' || c == '%') {
                // "$*" and "%*" are a fixed two-character span.
                if (i + 1 < n && src[i + 1] == '*') {
                    out += Span(i, i + 2, Kind.VAR)
                    i += 2
                    continue
                }
                var j = i + 1
                while (j < n && (src[j].isLetterOrDigit() || src[j] == '_')) j++
                if (j > i + 1) {
                    out += Span(i, j, Kind.VAR)
                }
                i = j
                continue
            }
            if (c == '@') {
                var j = i + 1
                val identStart = j
                while (j < n && (src[j].isLetterOrDigit() || src[j] == '_')) j++
                if (j < n && src[j] == '.') {
                    j++
                    while (j < n && (src[j].isLetterOrDigit() || src[j] == '_')) j++
                }
                if (j > identStart) {
                    out += Span(i, j, Kind.VAR)
                }
                i = j
                continue
            }

            // Bare number — a run of digits, optionally with a decimal
            // point. Letters adjacent to digits stay as plain text.
            if (c.isDigit()) {
                var j = i
                // Any mix of digits and dots is one span, so "1.2.3" and "5." are each a single
                // NUMBER. Digits reached mid-word are still marked: in "north2" the "2" is a
                // NUMBER.
                while (j < n && (src[j].isDigit() || src[j] == '.')) j++
                out += Span(i, j, Kind.NUMBER)
                i = j
                continue
            }

            // Everything else is plain text and gets no span.
            i++
        }

        // The index only moves forward, so spans come out in ascending order and never overlap.
        return out
    }
}
