package com.bravitix.client.lua54

/**
 * CharSequence wrapper that includes a wall-clock deadline.  Every
 * `get(i)` checks `System.nanoTime` against the deadline and throws
 * [RegexDeadline] if exceeded, bounding the runtime of regex evaluation
 * over a line.
 */
internal class DeadlineCharSequence(
    private val line: String,
    private val deadline: Long,
) : CharSequence {
    override val length: Int get() = line.length
    override fun get(index: Int): Char {
        // deadline is an absolute System.nanoTime() value, not a duration. It is checked on every
        // character read.
        if (System.nanoTime() > deadline) throw RegexDeadline()
        return line[index]
    }
    /**
     * The returned subsequence is a plain substring with no deadline check.
     */
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        line.subSequence(startIndex, endIndex)
}
