package com.bravitix.client

import java.util.concurrent.ConcurrentHashMap

/**
 * Detects which chat channel a line belongs to. Matching order:
 *  1. User-overridden patterns for built-in channels
 *  2. Built-in channel patterns that are not overridden
 *  3. Enabled custom channels
 */
object ChannelDetector {
    /**
     * Order is match priority because detection returns the first hit. "Say" excludes a leading
     * "[" so bracketed channel tags are never read as speech. Its speaker part is capped at 180
     * chars. "Info" alone is case-sensitive.
     */
    private val defaultPatterns: List<Pair<String, Regex>> = listOf(
        "OOC" to Regex("^\\[OOC:", RegexOption.IGNORE_CASE),
        "Chat" to Regex("^\\[CHAT:", RegexOption.IGNORE_CASE),
        "Quest" to Regex("^\\[Quest:|\\(Quest\\)s,", RegexOption.IGNORE_CASE),
        "Event" to Regex("^\\[EVENT:", RegexOption.IGNORE_CASE),
        "Raid" to Regex("^\\[RAID:", RegexOption.IGNORE_CASE),
        "Clan" to Regex("^\\[CLAN:", RegexOption.IGNORE_CASE),
        // Matches both the `[AUCTION:` and the `[AUCTION]` forms.
        "Auction" to Regex("^\\[AUCTION(?::|\\])", RegexOption.IGNORE_CASE),
        "Market" to Regex("^\\[MARKET(?::|\\])", RegexOption.IGNORE_CASE),
        "Group" to Regex("^\\w.*tells the group,|^You tell the group,", RegexOption.IGNORE_CASE),
        "Tell"  to Regex("^\\w.*tells you,\\s*'|^You tell \\w|^You send a transmission to",
                         RegexOption.IGNORE_CASE),
        "Say"   to Regex("^(?!\\[)(?:You|.{1,180}?)\\s+(?:ooc\\s+)?(?:says?|asks?|exclaims?|mutters?|RP-says?),?\\s*['\"]",
                         RegexOption.IGNORE_CASE),
        "Imm"   to Regex("^\\[(?:Imm|IMP|wiznet)[\\]:]", RegexOption.IGNORE_CASE),
        "Info"  to Regex("^\\[BraviTix Info\\]"),
        "Gauntlet" to Regex("^\\[ ?Gauntlet:", RegexOption.IGNORE_CASE),
        "Newbie"   to Regex("^\\(NEWBIE\\)", RegexOption.IGNORE_CASE)
    )

    /**
     * Names in match-priority order; ChannelPrefs uses them as the default display order.
     */
    val DEFAULT_CHANNEL_NAMES: List<String> = defaultPatterns.map { it.first }

    /**
     * Null for any name not in the built-in list, including custom channels.
     */
    fun getPattern(channelName: String): String? =
        defaultPatterns.firstOrNull { it.first == channelName }?.second?.pattern

    // Cache compiled Regexes by pattern string.
    private val overrideCache = ConcurrentHashMap<String, Regex>()

    /**
     * A pattern that fails to compile yields null and is not cached, so it is retried on every
     * call.
     */
    private fun compile(pattern: String): Regex? = try {
        overrideCache.getOrPut(pattern) { Regex(pattern, RegexOption.IGNORE_CASE) }
    } catch (_: Throwable) { null }

    /**
     * Detect channel with overrides and custom patterns. Overridden patterns are
     * evaluated first, then the default hardcoded patterns, then custom channels.
     *
     * @param line Raw line
     * @param customChannels Character-specific custom channels
     * @param builtIn False when only the custom channels are tried
     * @return Channel name or null
     */
    fun detectWithCustom(line: String, customChannels: List<CustomChannel>, overrides: Map<String, String> = emptyMap(), builtIn: Boolean = true): String? {
        // Trimmed so the "^"-anchored patterns still match lines with surrounding whitespace.
        val clean = AnsiStripper.stripAndScrub(ChatPrompt.strip(line)).trim()

        // Priority 0: User-overridden patterns for built-in channels.
        for ((channel, pattern) in if (builtIn) overrides else emptyMap()) {
            // A blank override means "use the built-in pattern"; the default loop below makes the
            // same check.
            if (pattern.isBlank()) continue
            val regex = compile(pattern) ?: continue
            // Overrides are tried in the map's iteration order. The key is returned even if it
            // names no built-in channel.
            if (regex.containsMatchIn(clean)) return channel
        }

        // Priority 1: Default hardcoded patterns, skipping any overridden.
        if (builtIn) defaultPatterns.forEach { (name, regex) ->
            if (overrides.containsKey(name) && overrides[name]?.isNotBlank() == true) return@forEach
            // Reached only for channels without a non-blank override; an invalid override still
            // suppresses its default.
            if (regex.containsMatchIn(clean)) return name
        }

        // Priority 2: Custom user patterns
        customChannels
            .filter { it.enabled }
            .forEach { ch ->
                if (ch.pattern.containsMatchIn(clean)) {
                    // The prefix keeps a custom channel apart from a built-in one with the same
                    // name.
                    return "custom_${ch.name}"
                }
            }

        return null
    }

    @Deprecated("Global detect() removed for session isolation. Use detectWithCustom(line, customChannels)",
                ReplaceWith("detectWithCustom(line, customChannels)"))
    /**
     * Always throws.
     */
    fun detect(line: String): String? {
        throw UnsupportedOperationException("Global detect() method removed. Use detectWithCustom(line, session.customChannels) for session-isolated channel detection.")
    }
}
