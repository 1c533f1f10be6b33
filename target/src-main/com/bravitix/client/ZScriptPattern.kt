package com.bravitix.client

/**
 * Translates a zMUD trigger pattern into a Java/Kotlin regex.
 *
 * zMUD wildcards:   %a letters        %w any word    %d number
 *                   %n number/numeric %s whitespace run  %x not-whitespace
 *                   %e ANSI codes     %% literal %     *  anything   ? one char
 *                   ~x literal char
 * zMUD grouping:    (body) capturing group   {alt|alt|alt} alternation
 *
 * Anchors:
 *   ^ — regex anchor, only at the very start of the top-level pattern.
 *   $ — regex anchor, only at the very end of the top-level pattern.
 * Anywhere else, both are treated as literal text.
 *
 * Translation problems (unknown wildcards, unbalanced groups, dropped
 * colour codes) are reported in [Result.warnings].
 */
object ZScriptPattern {

    /**
     * Every character in this set gets a backslash on output and anything else passes through
     * unchanged, so '.' becomes "\." while 'a' stays 'a'.
     */
    private const val META = "\\^\$.|?*+()[]{}"

    private fun quote(c: Char): String =
        if (c in META) "\\" + c else c.toString()

    class Result(val regex: String, val warnings: List<String>)

    /**
     * An empty pattern yields an empty regex and no warnings.
     */
    fun toRegex(zpat: String): Result {
        val warnings = mutableListOf<String>()
        val sb = StringBuilder()
        translateInto(zpat, sb, warnings, topLevel = true)
        return Result(sb.toString(), warnings)
    }

    private fun translateInto(
        pat: String, sb: StringBuilder, warnings: MutableList<String>, topLevel: Boolean
    ) {
        val len = pat.length
        var i = 0
        loop@ while (i < len) {
            val c = pat[i]
            when {
                // Anchor at start, emitted at top level only. Inside groups /
                // alternations recursion clears topLevel, so "(^foo)" and
                // "{^foo|bar$}" fall through to literal handling.
                c == '^' && topLevel && i == 0 -> sb.append('^')
                // Anchor at end, same condition shape — topLevel means the
                // caller passed in the full pattern, not a recursive sub-pattern.
                c == '$' && topLevel && i == len - 1 -> sb.append('$')

                c == '~' -> {
                    // literal-next: take the following char verbatim
                    if (i + 1 < len) { sb.append(quote(pat[i + 1])); i++ }
                    else sb.append("\\~")
                }
                c == '%' -> {
                    // A trailing '%' reads as a space here, so it falls to the else branch and
                    // comes out as a literal '%' with no warning.
                    val w = if (i + 1 < len) pat[i + 1] else ' '
                    when (w) {
                        'a' -> sb.append("[A-Za-z]+")
                        'w' -> sb.append("[A-Za-z']+")
                        'd' -> sb.append("\\d+")
                        'n' -> sb.append("-?\\d+(?:[,.]\\d+)*")
                        's' -> sb.append("\\s+")
                        'x' -> sb.append("\\S+")
                        'e' -> { // ANSI escape — we strip colours, so drop it
                            // This is the text after "%e". For "%e[1;32mfoo" the match is "[1;32m"
                            // (6 chars), and the shared i += 2 below then skips "%e" as well.
                            val rest = pat.substring(i + 2)
                            val m = Regex("^\\[[0-9;]*m").find(rest)
                            if (m != null) i += m.value.length
                            val note = "ANSI colour codes (%e…) removed — BraviTix matches on colour-stripped text"
                            // The note is added once, however many %e codes the pattern has.
                            if (note !in warnings) warnings += note
                        }
                        '%' -> sb.append("%")
                        else -> {
                            // Only the '%' is emitted, and the index moves on by one, so the next
                            // char is translated on its own. "%q" becomes "%q" with a warning, and
                            // "%-" gets no warning.
                            if (w.isLetter()) warnings += "unknown wildcard '%$w' kept as literal text"
                            sb.append(quote(c)); i++; continue@loop
                        }
                    }
                    // This skips both '%' and the wildcard char, and continue bypasses the shared
                    // i++ at the loop end.
                    i += 2
                    continue@loop
                }
                // This is greedy, and by default Java's '.' does not match line terminators.
                c == '*' -> sb.append(".*")
                c == '?' -> sb.append(".")
                c == '(' -> {
                    // (body)  -> capturing group
                    val close = matchClose(pat, i, '(', ')')
                    // Only the '(' is escaped and translation goes on, so a later stray ')' is
                    // quoted as "\)".
                    if (close < 0) { warnings += "unbalanced '(' kept as literal"; sb.append("\\(") }
                    else {
                        sb.append("(")
                        // Passing topLevel = false makes ^ and $ inside the group literal.
                        translateInto(pat.substring(i + 1, close), sb, warnings, false)
                        sb.append(")")
                        // The shared i++ then moves past the ')'.
                        i = close
                    }
                }
                c == '{' -> {
                    // {a|b|c} -> alternation group
                    val close = matchClose(pat, i, '{', '}')
                    if (close < 0) { warnings += "unbalanced '{' kept as literal"; sb.append("\\{") }
                    else {
                        val inner = pat.substring(i + 1, close)
                        // "{}" gives one empty alternative, emitted as "(?:)". A trailing '|' adds
                        // an empty alternative that matches nothing.
                        val alts = splitAlternation(inner)
                        // The group is non-capturing, so only (body) groups take capture numbers.
                        sb.append("(?:")
                        alts.forEachIndexed { idx, alt ->
                            if (idx > 0) sb.append('|')
                            translateInto(alt, sb, warnings, false)
                        }
                        sb.append(")")
                        i = close
                    }
                }
                // The matching ']' falls to the default branch and is quoted as "\]".
                c == '[' -> { warnings += "'[' treated as literal text (zMUD char ranges unsupported)"; sb.append("\\[") }
                else -> sb.append(quote(c))
            }
            i++
        }
    }

    /** find matching close paren/brace from an opener at idx, honouring ~ escapes */
    private fun matchClose(pat: String, openIdx: Int, open: Char, close: Char): Int {
        // Depth counts only this opener/closer pair. The scan starts on the opener itself, so
        // depth reaches 1 at once, and "(~))" closes at index 3.
        var depth = 0
        var i = openIdx
        while (i < pat.length) {
            val c = pat[i]
            when {
                // This skips the escaped char, so "~)" never closes a group.
                c == '~' -> i++
                c == open -> depth++
                c == close -> { depth--; if (depth == 0) return i }
            }
            i++
        }
        return -1
    }

    /** split on top-level '|' (ignoring nested groups and ~escapes) */
    private fun splitAlternation(s: String): List<String> {
        val parts = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                // The '~' is kept with its char so the recursive translation sees the escape
                // again.
                c == '~' && i + 1 < s.length -> { cur.append(c).append(s[i + 1]); i++ }
                // Both bracket kinds share one depth counter, so a '|' inside any nested group
                // stays in its alternative.
                c == '(' || c == '{' -> { depth++; cur.append(c) }
                c == ')' || c == '}' -> { depth--; cur.append(c) }
                c == '|' && depth == 0 -> { parts += cur.toString(); cur.setLength(0) }
                else -> cur.append(c)
            }
            i++
        }
        // The last segment is always added, so an input with no '|' gives a single-element list.
        parts += cur.toString()
        return parts
    }
}
