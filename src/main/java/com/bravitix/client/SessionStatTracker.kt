package com.bravitix.client

/**
 * Totals of what a session gained since it started (or was reset): each "You gain/earn/receive
 * N <stat>" line adds N to that stat. Feed lines via [ingest]; the tracker dialog shows [totals].
 */
class SessionStatTracker {
    private val GAIN_RX = Regex(
        """^You\s+(?:have\s+)?(?:gain|gained|earn|earned|receive|received)\s+(?:an?\s+additional\s+)?([0-9][0-9,]*)\s+([A-Za-z][A-Za-z ]{0,30}?)\s*(?:points?)?\s*[.!]?$""",
        RegexOption.IGNORE_CASE,
    )
    private val totals = LinkedHashMap<String, Long>()
    @Volatile var startedAtMs: Long = System.currentTimeMillis()
        private set

    @Synchronized fun ingest(line: String) {
        val m = GAIN_RX.find(line.trim()) ?: return
        val amount = m.groupValues[1].replace(",", "").toLongOrNull() ?: return
        val stat = m.groupValues[2].trim().lowercase().removeSuffix(" points").removeSuffix(" point")
        if (stat.isEmpty()) return
        totals[stat] = (totals[stat] ?: 0L) + amount
    }

    /** Stat name to total gained, in the order first seen. */
    @Synchronized fun totals(): Map<String, Long> = LinkedHashMap(totals)

    fun elapsedMs(): Long = System.currentTimeMillis() - startedAtMs

    @Synchronized fun reset() {
        totals.clear()
        startedAtMs = System.currentTimeMillis()
    }
}
