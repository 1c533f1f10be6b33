package com.bravitix.client

import java.util.concurrent.ConcurrentHashMap

/**
 * Parses structured BRAVITIX channel messages.
 *
 * Handles timestamp prefixes, an optional user override pattern and the designed default patterns.
 */
object ChatMessageParser {

    private val tsRe = Regex("")

    // ── Regex patterns for env-prefixed messages (Chat, Clan, etc.) ──────────
    // Chat: "[CHAT:", Clan: "[CLAN:", Raid: "[RAID:", Event: "[EVENT:"
    private val oocRe   = Regex("")
    private val chatRe  = Regex("""^\[CHAT:\s+([^\]]+)\]\s*(.*)$""")
    private val questRe  = Regex("""^\[Quest:\s+([^\]]+)\]\s*(.*)$""")
    private val eventRe  = Regex("""^\[EVENT:\s+([^\]]+)\]\s*(.*)$""")
    private val raidRe   = Regex("""^\[RAID:\s+([^\]]+)\]\s*(.*)$""")
    private val clanRe   = Regex("""^\[CLAN:\s+([^\]]+)\]\s*(.*)$""")
    private val oocSocialRe  = Regex("")
    private val chatSocialRe = Regex("")
    // Quest / EVENT short form: "[Quest:] Name action"
    private val questSocialRe = Regex("""^\[Quest:\]\s+(\S+)\s+(.*)$""")
    private val eventSocialRe = Regex("""^\[EVENT:\]\s+(\S+)\s+(.*)$""")
    private val raidSocialRe  = Regex("")
    private val clanSocialRe  = Regex("")

    // ── Newbie: "(NEWBIE) Name: message" ─────────────────────────────────────
    private val newbieRe = Regex("""^\(NEWBIE\)\s+([^:]+):\s*(.*)$""")

    private val immRe = Regex("")

    private val infoRe = Regex("")

    // ── Auction / Gauntlet / system channels: strip the outer "[Auction: ...]" or
    // "[Gauntlet: ...]" bracket wrapper on every line. ──
    private val auctionRe   = Regex("""^\[(?:Auction|AUCTION):\s*(.*?)\]?$""")
    private val gauntletRe  = Regex("""^\[\s*Gauntlet:\s*(.*?)\]?$""")

    // ── Private / group channels: "Name verb, 'message.'" format ─────────────
    private val tellInRe    = Regex("""^(\w+) tells you,\s*'(.+?)'$""")
    private val tellOutRe   = Regex("""^You tell (\w+),\s*'(.+?)'$""")
    private val transmitRe  = Regex("""^You send a transmission to (\w+),\s*'(.+?)'$""")
    private val groupInRe   = Regex("""^(\w+) tells the group,\s*'(.+?)'$""")
    private val groupOutRe  = Regex("""^You tell the group,\s*'(.+?)'$""")
    private val sayInRe     = Regex("")
    private val sayOutRe    = Regex("""^You say,\s*'(.+?)'$""")

    // Cache for user-override regexes — compile once per distinct pattern string.
    private val overrideRegexCache = ConcurrentHashMap<String, Regex>()

    private fun tryOverridePattern(body: String, defaultTs: String, channel: String, pattern: String): ChatMessage? {
        val re = try {
            overrideRegexCache.getOrPut(pattern) { Regex(pattern, RegexOption.IGNORE_CASE) }
        } catch (e: Throwable) {
            return null
        }
        val match = re.find(body) ?: return null

        // A named group missing from the pattern throws; treat it as absent.
        val speaker = try { match.groups["speaker"]?.value?.trim() } catch (e: Throwable) { null } ?: ""
        val message = try { match.groups["message"]?.value?.trim() } catch (e: Throwable) { null } ?: match.value
        val timestamp = try { match.groups["timestamp"]?.value?.trim() } catch (e: Throwable) { null } ?: defaultTs

        return ChatMessage(
            timestamp = timestamp,
            speaker = speaker,
            body = message,
            channel = channel,
            isSelf = speaker.equals("You", ignoreCase = true),
            isInformational = speaker.isBlank()
        )
    }

    /**
     * Parse a raw feed entry into a [ChatMessage].
     *
     * Returns a message with [ChatMessage.isInformational] = true when the text does
     * not match the expected pattern for the given channel.
     * Falls back to raw display rather than silently dropping unparseable lines.
     *
     * [overridePattern] — if non-null and non-blank, attempted first before default patterns.
     */
    fun parse(rawEntry: String, channel: String, overridePattern: String? = null): ChatMessage {
        val tsMatch = tsRe.matchEntire(rawEntry)
        val rawTimestamp = tsMatch?.groupValues?.get(1) ?: ""
        val body         = tsMatch?.groupValues?.get(2) ?: rawEntry

        // ── OVERRIDE PATH: user-defined pattern takes priority ─────────────────────
        if (!overridePattern.isNullOrBlank()) {
            val parsed = tryOverridePattern(body, rawTimestamp, channel, overridePattern)
            if (parsed != null) return parsed
            // Pattern failed to match — fall through to defaults (fail-safe)
        }

        // ── DEFAULT PATH: designed defaults only ───────────────────────────────────

        // Auction / Gauntlet / Info never carry a speaker, so every line is informational.
        when (channel) {
            "Auction" -> {
                val stripped = auctionRe.find(body)?.groupValues?.getOrNull(1)?.trim() ?: body
                return ChatMessage(rawTimestamp, "", stripped, channel, false, true)
            }
            "Gauntlet" -> {
                val stripped = gauntletRe.find(body)?.groupValues?.getOrNull(1)?.trim() ?: body
                return ChatMessage(rawTimestamp, "", stripped, channel, false, true)
            }
            "Info" -> {
                val stripped = infoRe.find(body)?.groupValues?.getOrNull(1) ?: body
                return ChatMessage(rawTimestamp, "", stripped, channel, false, true)
            }
        }

        val matchers: List<(String) -> ChatMessage?> = when (channel) {
            "Imm"  -> listOf(toSpeakerParser(immRe,  rawTimestamp, channel))
            "OOC"  -> listOf(toSpeakerParser(oocRe,  rawTimestamp, channel), toSocialParser(oocSocialRe,  rawTimestamp, channel))
            "Say"  -> listOf(sayOutSelf(rawTimestamp, channel), toSpeakerParser(sayInRe, rawTimestamp, channel))
            "Newbie" -> listOf(toSpeakerParser(newbieRe, rawTimestamp, channel))
            "Chat" -> listOf(toSpeakerParser(chatRe, rawTimestamp, channel), toSocialParser(chatSocialRe, rawTimestamp, channel))
            "Clan"  -> listOf(toSpeakerParser(clanRe,  rawTimestamp, channel), toSocialParser(clanSocialRe,  rawTimestamp, channel))
            "Raid"  -> listOf(toSpeakerParser(raidRe,  rawTimestamp, channel), toSocialParser(raidSocialRe,  rawTimestamp, channel))
            "Event" -> listOf(toSpeakerParser(eventRe, rawTimestamp, channel), toSocialParser(eventSocialRe, rawTimestamp, channel))
            "Quest" -> listOf(toSpeakerParser(questRe, rawTimestamp, channel), toSocialParser(questSocialRe, rawTimestamp, channel))
            "Tell" -> listOf(
                tellOutSelf(rawTimestamp, channel),
                transmitOutSelf(rawTimestamp, channel),
                toSpeakerParser(tellInRe, rawTimestamp, channel)
            )
            "Group" -> listOf(
                groupOutSelf(rawTimestamp, channel),
                toSpeakerParser(groupInRe, rawTimestamp, channel)
            )
            else -> emptyList()
        }

        for (fn in matchers) {
            val result = fn(body)
            if (result != null) return result
        }

        // No pattern matched — show as informational line with raw body text.
        return ChatMessage(rawTimestamp, "", body, channel, isSelf = false, isInformational = true)
    }

    // ── Combinators ───────────────────────────────────────────────────────────

    // A blank pattern matches anywhere but has no groups: such a line falls through to the next
    // matcher, and at the end shows as an informational line.
    private fun toSpeakerParser(regex: Regex, ts: String, channel: String): (String) -> ChatMessage? =
        { body -> regex.find(body)?.takeIf { it.groupValues.size > 2 }?.let { m ->
            val speaker = m.groupValues[1].trim()
            val message = m.groupValues[2].trim()
            ChatMessage(ts, speaker, message, channel, speaker.equals("You", ignoreCase = true), false)
        } }

    // Social channels: body is "<speaker> <action>".
    private fun toSocialParser(regex: Regex, ts: String, channel: String): (String) -> ChatMessage? =
        { body -> regex.find(body)?.takeIf { it.groupValues.size > 2 }?.let { m ->
            val speaker = m.groupValues[1].trim()
            val action  = m.groupValues[2].trim()
            ChatMessage(ts, speaker, "$speaker $action", channel, speaker.equals("You", ignoreCase = true), true)
        } }

    private fun tellOutSelf(ts: String, channel: String): (String) -> ChatMessage? =
        { body -> tellOutRe.find(body)?.let { m ->
            val target  = m.groupValues[1]
            val message = m.groupValues[2]
            ChatMessage(ts, "You", "$target: $message", channel, isSelf = true, isInformational = false)
        } }

    private fun transmitOutSelf(ts: String, channel: String): (String) -> ChatMessage? =
        { body -> transmitRe.find(body)?.let { m ->
            val target  = m.groupValues[1]
            val message = m.groupValues[2]
            ChatMessage(ts, "You", "$target: $message", channel, isSelf = true, isInformational = false)
        } }

    private fun groupOutSelf(ts: String, channel: String): (String) -> ChatMessage? =
        { body -> groupOutRe.find(body)?.let { m ->
            ChatMessage(ts, "You", m.groupValues[1], channel, isSelf = true, isInformational = false)
        } }

    private fun sayOutSelf(ts: String, channel: String): (String) -> ChatMessage? =
        { body -> sayOutRe.find(body)?.let { m ->
            ChatMessage(ts, "You", m.groupValues[1], channel, isSelf = true, isInformational = false)
        } }
}
