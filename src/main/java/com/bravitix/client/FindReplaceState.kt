package com.bravitix.client

/**
 * Find & replace state behind [ScriptEditorActivity]: the start offsets of every
 * non-overlapping occurrence of the query in the text, with or without case, and the
 * active match. A match always spans exactly `query.length` characters.
 */
class FindReplaceState {
    var query: String = ""
        private set
    var caseSensitive: Boolean = false
        private set
    var matches: List<Int> = emptyList()
        private set
    /** Index into [matches]; -1 when there is none. */
    var active: Int = -1
        private set

    /** A new query starts at its first match. */
    fun setQuery(q: String, text: String) {
        query = q
        active = 0
        recompute(text)
    }

    fun setCaseSensitive(on: Boolean, text: String) {
        caseSensitive = on
        recompute(text)
    }

    /** Finds the matches again (the text changed); the active index is kept in range. */
    fun recompute(text: String) {
        matches = findAll(text)
        active = if (matches.isEmpty()) -1 else active.coerceIn(0, matches.size - 1)
    }

    /** Moves to the next match, wrapping to the first; returns its offset. */
    fun next(): Int? {
        if (matches.isEmpty()) return null
        active = (active + 1) % matches.size
        return matches[active]
    }

    /** Moves to the previous match, wrapping to the last; returns its offset. */
    fun prev(): Int? {
        if (matches.isEmpty()) return null
        active = (active - 1 + matches.size) % matches.size
        return matches[active]
    }

    /**
     * Replaces the active match. Returns the new text and the cursor just past the
     * replacement, or null when there is no active match. The next match after the cursor
     * becomes active (wrapping to the first).
     */
    fun replaceActive(text: String, replacement: String): Pair<String, Int>? {
        val off = matches.getOrNull(active) ?: return null
        val newText = text.substring(0, off) + replacement + text.substring(off + query.length)
        val cursor = off + replacement.length
        matches = findAll(newText)
        active = if (matches.isEmpty()) -1 else matches.indexOfFirst { it >= cursor }.coerceAtLeast(0)
        return newText to cursor
    }

    /** Replaces every match. Returns the new text and how many were replaced. */
    fun replaceAll(text: String, replacement: String): Pair<String, Int> {
        val hits = findAll(text)
        if (hits.isEmpty()) return text to 0
        val sb = StringBuilder(text.length)
        var last = 0
        for (off in hits) {
            sb.append(text, last, off).append(replacement)
            last = off + query.length
        }
        sb.append(text, last, text.length)
        val newText = sb.toString()
        active = 0
        recompute(newText)
        return newText to hits.size
    }

    private fun findAll(text: String): List<Int> {
        if (query.isEmpty()) return emptyList()
        val out = ArrayList<Int>()
        var i = text.indexOf(query, 0, ignoreCase = !caseSensitive)
        while (i >= 0) {
            out.add(i)
            i = text.indexOf(query, i + query.length, ignoreCase = !caseSensitive)
        }
        return out
    }
}
