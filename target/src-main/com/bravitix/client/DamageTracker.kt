package com.bravitix.client

import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Tracks damage dealt and taken during the current fight.
 *
 * Feed lines via [ingest]. The tracker classifies them as "out" (you dealing
 * damage) or "in" (you taking damage) and accumulates totals + per-attack
 * breakdowns. Cleared by [resetFight].
 *
 * [snapshot] returns the current fight numbers.
 */
class DamageTracker {

    companion object {
        /** Window over which the current DPS is averaged. Used by currentDps. */
        const val DPS_WINDOW_MS = 10000L

        /** Rolling cap on recent events kept in memory. */
        private const val HIT_LOG_CAP = 200
    }

    data class Hit(val tsMs: Long, val amount: Long, val outgoing: Boolean, val attack: String)

    data class Snapshot(
        val running: Boolean,
        val fightDurationMs: Long,
        val currentDps: Long,
        val peakDps: Long,
        val totalOut: Long,
        val totalIn: Long,
        val hitsOut: Int,
        val hitsIn: Int,
        val recentHits: List<Hit>,
        val byAttackOut: Map<String, Pair<Int, Long>>,  // attack -> (hits, total)
    )

    // Recent events — used for DPS window + per-attack breakdown.
    private val events = ConcurrentLinkedDeque<Hit>()

    // Running totals (always cleared on reset).
    @Volatile private var fightStartMs: Long = 0L
    @Volatile private var fightLastHitMs: Long = 0L
    @Volatile private var fightDamageOut: Long = 0L
    @Volatile private var fightDamageIn: Long = 0L
    @Volatile private var fightPeakDps: Long = 0L
    @Volatile private var fightHitsOut: Int = 0
    @Volatile private var fightHitsIn: Int = 0

    // Outgoing damage number in single brackets, e.g. "[1,019]".
    private val OUT_BRACKET_RX = Regex("""\[([0-9][0-9,]*)\]""")

    // Incoming damage number between doubled asterisks, e.g. "**65,399**".
    private val IN_ASTERISK_RX = Regex("""\*{2,}([0-9][0-9,]*)\*{2,}""")

    // Attack verb from an outgoing "You <verb> ..." line, skipping qualifiers.
    private val ATTACK_RX = Regex(
        """^You\s+(?:try to\s+|barely\s+|partially\s+|severely\s+)?([a-z]+)\b""",
        RegexOption.IGNORE_CASE,
    )

    // "<Name> <verb> you ..." on incoming lines; group 2 is the verb.
    private val INCOMING_VERB_RX = Regex(
        """^([A-Za-z][A-Za-z' ]*?)\s+([a-z]+s?)\s+you\b""",
        RegexOption.IGNORE_CASE,
    )

    /** Parse a MUD line and fold it into the current fight. */
    fun ingest(line: String) {
        if (line.isBlank()) return
        val ts = System.currentTimeMillis()

        // Incoming: damage shown as "**N**".
        val inMatch = IN_ASTERISK_RX.find(line)
        // The incoming and outgoing checks are independent, so one line can record both.
        if (inMatch != null) {
            val amt = inMatch.groupValues[1].replace(",", "").toLongOrNull() ?: 0L
            // Zero, or a number too large for Long, is dropped without counting a hit.
            if (amt > 0) {
                // e.g. "Name blasts you **65,399**." → capture "blasts"
                val attackVerbIn = INCOMING_VERB_RX.find(line)?.groupValues?.get(2)?.lowercase() ?: "hit"
                recordHit(amt, outgoing = false, attack = attackVerbIn, now = ts)
            }
        }

        // Outgoing: only "You <attack>" or "[Enemy ...]" lines count, with
        // the damage in single brackets.
        val isAttackLine = line.startsWith("You ") || line.startsWith("[Enemy", ignoreCase = true)
        if (isAttackLine) {
            // The first bracket-number on the line is taken as the damage.
            val brackets = OUT_BRACKET_RX.findAll(line).toList()
            if (brackets.isNotEmpty()) {
                val outAmt = brackets.first().groupValues[1].replace(",", "").toLongOrNull() ?: 0L
                // Unlike incoming, a zero amount such as "[0]" still counts as an outgoing hit. A
                // number too large for Long also parses as 0 and is counted.
                if (outAmt >= 0) {
                    // Outgoing attack verb — only a "You ..." line carries one.
                    val attackVerb = if (line.startsWith("You ")) {
                        ATTACK_RX.find(line)?.groupValues?.get(1)?.lowercase() ?: "hit"
                    } else "kill"
                    recordHit(outAmt, outgoing = true, attack = attackVerb, now = ts)
                }
            }
        }
    }

    /** True when the current fight is underway. False before the first hit or after reset. */
    val running: Boolean
        get() = fightStartMs != 0L

    /** Snapshot of current fight state. Cheap — works off in-memory deque only. */
    fun snapshot(): Snapshot {
        val now = System.currentTimeMillis()
        if (fightStartMs == 0L) {
            return Snapshot(
                running = false,
                fightDurationMs = 0L,
                currentDps = 0L,
                peakDps = 0L,
                totalOut = 0L,
                totalIn = 0L,
                hitsOut = 0,
                hitsIn = 0,
                recentHits = emptyList(),
                byAttackOut = emptyMap(),
            )
        }
        // Never below 1 ms, so a fight with a single hit still reports a positive duration.
        val durationMs = (fightLastHitMs - fightStartMs).coerceAtLeast(1L)
        // byAttackOut is built from this same copy, so it stays consistent with recentHits.
        val recent = events.toList()
        val byAtk = recent.filter { it.outgoing }
            .groupBy { it.attack }
            .mapValues { (_, v) -> v.size to v.sumOf { it.amount } }
        return Snapshot(
            running = true,
            fightDurationMs = durationMs,
            currentDps = currentDps(now),
            peakDps = fightPeakDps,
            totalOut = fightDamageOut,
            totalIn = fightDamageIn,
            hitsOut = fightHitsOut,
            hitsIn = fightHitsIn,
            recentHits = recent,
            byAttackOut = byAtk,
        )
    }

    /** Clear all running totals. */
    fun resetFight() {
        events.clear()
        fightStartMs = 0L
        fightLastHitMs = 0L
        fightDamageOut = 0L
        fightDamageIn = 0L
        fightPeakDps = 0L
        fightHitsOut = 0
        fightHitsIn = 0
    }

    private fun recordHit(amount: Long, outgoing: Boolean, attack: String, now: Long) {
        // The first recorded hit starts the fight. A start time of 0 means no fight.
        if (fightStartMs == 0L) fightStartMs = now
        fightLastHitMs = now
        events.addLast(Hit(tsMs = now, amount = amount, outgoing = outgoing, attack = attack))
        // Keeps at most 200 hits. Totals cover the whole fight, but the DPS window, recentHits and
        // byAttackOut see only what is still in the deque.
        while (events.size > HIT_LOG_CAP) events.pollFirst()
        if (outgoing) {
            fightDamageOut += amount
            fightHitsOut += 1
        } else {
            fightDamageIn += amount
            fightHitsIn += 1
        }
        // Update peak DPS using the rolling DPS window
        val cdps = currentDps(now)
        // Peak DPS is sampled only when a hit lands, never in snapshot().
        if (cdps > fightPeakDps) fightPeakDps = cdps
    }

    /**
     * Averages over the full 10 s window even when the fight is younger, so early readings run
     * low. Example: 25,000 outgoing in the window gives 25,000 * 1000 / 10000 = 2,500.
     */
    private fun currentDps(nowMs: Long): Long {
        // Sum outgoing hits in the DPS window.
        val windowStart = nowMs - DPS_WINDOW_MS
        var sum = 0L
        events.asSequence().filter { it.outgoing && it.tsMs >= windowStart }
            .forEach { sum += it.amount }
        // Scale to per-second using the window length.
        return sum * 1000L / DPS_WINDOW_MS
    }

    /** Reserved for MSDP fields; currently ignored. */
    fun ingestMsdp(msdp: Map<String, String>) {
        // No-op for now.
    }
}
