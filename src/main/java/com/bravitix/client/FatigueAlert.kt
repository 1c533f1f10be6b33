package com.bravitix.client

/** Fatigue as a percentage of its maximum, and when it crosses the low mark. */
object FatigueAlert {
    const val LOW_PERCENT = 20

    /** Null when either value is missing or the maximum is not positive. */
    fun percent(cur: Int?, max: Int?): Int? {
        if (cur == null || max == null || max <= 0) return null
        return (cur.toLong() * 100 / max).toInt().coerceIn(0, 100)
    }

    /** True only on the step from at or above the mark to below it. */
    fun crossedLow(prev: Int?, now: Int): Boolean = prev != null && prev >= LOW_PERCENT && now < LOW_PERCENT
}
