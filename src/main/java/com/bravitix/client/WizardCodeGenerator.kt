/*
 * Turns a wizard trigger description into TinTin++ trigger text. generate builds a regex pattern
 * from the pattern tokens and a command body from the actions and conditions, and returns both in
 * a Result. One issues list is created per call and passed down, so the action and condition
 * helpers can append messages about what they dropped. Nothing is kept between calls; the only
 * state is the fixed channel prefix table.
 */
package com.bravitix.client

/**
 * Generates TinTin++ code from wizard state.  Pure function of its inputs —
 * no Android dependencies.
 */
object WizardCodeGenerator {

    /**
     * The pattern is always emitted as a regex, so generate sets isRegex to true. issues holds
     * messages for unknown actions and for skipped or unsupported conditions.
     */
    data class Result(
        val pattern: String,
        val commands: String,
        val isRegex: Boolean = true,
        val issues: List<String> = emptyList()
    )

    /** Channel name → command prefix mapping. */
    private val CHANNEL_PREFIXES: Map<String, String> = mapOf(
        "OOC" to "ooc",
        "Chat" to "chat",
        "Tell" to "tell",
        "Group" to "gtell",
        "Say" to "say",
        "Quest" to "qchat",
        "Raid" to "raid",
        "Clan" to "clantalk",
        "Imm" to "wiznet",
        "Auction" to "bid",
        "Newbie" to "newbie"
    )

    /**
     * Render a complete result for [state].  [charName] is the user's
     * own character name, used as the replacement for `[me]` tokens.
     */
    fun generate(state: WizardTriggerState, charName: String): Result {
        val issues = mutableListOf<String>()
        val pattern = buildPattern(state.tokens, charName)
        val commands = buildBodyLines(state.actions, state.conditions, state.conditionLogic, issues)
            .joinToString("\n")
        return Result(
            pattern = pattern,
            commands = commands,
            isRegex = true,
            issues = issues
        )
    }

    // ── Pattern ────────────────────────────────────────────────────────────

    private fun buildPattern(tokens: List<WizardPatternToken>, charName: String): String {
        // The pattern is anchored at the start of the line but not at the end, so text after the
        // last token is still allowed.
        val sb = StringBuilder("^")
        for (tok in tokens) {
            when (tok.kind) {
                WizardPatternToken.LITERAL -> sb.append(Regex.escape(tok.text))
                WizardPatternToken.WORD -> sb.append("(\\w+)")
                // This capture is lazy, so a literal that follows stops it at its first
                // occurrence. The replacement after the loop makes a trailing one greedy.
                WizardPatternToken.ANYTHING -> sb.append("(.+?)")
                WizardPatternToken.NUMBER -> sb.append("(\\d+)")
                WizardPatternToken.PLAYER -> sb.append("(\\w+)")
                WizardPatternToken.ME -> sb.append(Regex.escape(charName))
                else -> sb.append(Regex.escape(tok.text))
            }
        }
        // "Any text" as the last token takes the rest of the line.
        if (tokens.lastOrNull()?.kind == WizardPatternToken.ANYTHING) sb.replace(sb.length - 5, sb.length, "(.+)")
        // Example: a literal "You hit " followed by Any text gives "^", then the escaped literal,
        // then "(.+)". The 5 replaced characters are exactly "(.+?)". A lazy capture at the end
        // with no "$" would match only one character.
        return sb.toString()
    }

    // ── Body ───────────────────────────────────────────────────────────────

    private fun buildBodyLines(
        actions: List<WizardAction>,
        conditions: List<WizardCondition>,
        conditionLogic: String,
        issues: MutableList<String>
    ): List<String> {
        // Each action yields zero or one line, so an action with missing fields simply disappears
        // from the body.
        val firstActionLines = actions.flatMap { actionToTinTin(it, issues) }
        if (conditions.isEmpty()) return firstActionLines

        val condExprs = conditions.mapNotNull { conditionToTinTin(it, issues) }
        // If every condition was rejected, the actions run unguarded instead of being dropped.
        if (condExprs.isEmpty()) return firstActionLines

        // Any value other than "any", including the default "all", combines the conditions with
        // AND. Example: two conditions under "any" give "@hp < 50 || @mode == fight".
        val joiner = if (conditionLogic == "any") " || " else " && "
        val expr = condExprs.joinToString(joiner)
        // Wrap the entire action block in `#if { … } { … }` so the actions
        // only fire when every/any of the conditions hold.
        val innerBody = firstActionLines.joinToString("; ")
        // The whole body becomes one line, with actions separated by "; ". If no actions survive,
        // this is "#if {expr} {}".
        return listOf("#if {$expr} {$innerBody}")
    }

    private fun actionToTinTin(action: WizardAction, issues: MutableList<String>): List<String> {
        return when (action.type) {
            WizardActionType.SEND_CHANNEL -> {
                val channel = action.params["channel"]?.trim().orEmpty()
                val msg = action.params["message"]?.trim().orEmpty()
                if (channel.isEmpty() || msg.isEmpty()) emptyList()
                else {
                    // The lookup is case-sensitive on the display name. "Group" gives "gtell",
                    // while an unlisted "Trade" falls back to "trade".
                    val prefix = CHANNEL_PREFIXES[channel] ?: channel.lowercase()
                    listOf("$prefix $msg")
                }
            }
            WizardActionType.SEND_COMMAND -> {
                val cmd = action.params["command"]?.trim().orEmpty()
                if (cmd.isEmpty()) emptyList() else listOf(cmd)
            }
            WizardActionType.SEND_TELL -> {
                val target = action.params["target"]?.trim().orEmpty()
                val msg = action.params["message"]?.trim().orEmpty()
                if (target.isEmpty() || msg.isEmpty()) emptyList()
                else listOf("tell $target $msg")
            }
            WizardActionType.SET_VARIABLE -> {
                val name = action.params["name"]?.trim().orEmpty()
                val value = action.params["value"]?.trim().orEmpty()
                // An empty value is still emitted, giving "#var name " with nothing after it.
                if (name.isEmpty()) emptyList() else listOf("#var $name $value")
            }
            WizardActionType.SEND_FOCUS -> {
                val skill = action.params["skill"]?.trim().orEmpty()
                if (skill.isEmpty()) emptyList() else listOf("focus '$skill'")
            }
            WizardActionType.NOTIFICATION -> {
                val title = action.params["title"]?.trim().orEmpty()
                val body = action.params["body"]?.trim().orEmpty()
                // Title and body are joined into a single #note line.
                val text = listOf(title, body).filter { it.isNotEmpty() }.joinToString(" — ")
                // Example: title "Low HP" and body "drink" give "#note {Low HP — drink}". A title
                // alone gives "#note {Low HP}".
                if (text.isEmpty()) emptyList() else listOf("#note {$text}")
            }
            WizardActionType.INCREMENT_COUNTER -> {
                val name = action.params["name"]?.trim().orEmpty()
                val delta = action.params["delta"]?.trim().orEmpty()
                    .takeIf { it.isNotEmpty() } ?: "1"
                // Example: name "kills" with no delta gives "#math kills @kills+1".
                if (name.isEmpty()) emptyList() else listOf("#math $name @$name+$delta")
            }
            else -> {
                // Only this branch reports a problem. The other branches return an empty list
                // silently when a required field is blank.
                issues.add("Skipped unknown action type: ${action.type}")
                emptyList()
            }
        }
    }

    private fun conditionToTinTin(cond: WizardCondition, issues: MutableList<String>): String? {
        val name = cond.params["name"]?.trim().orEmpty()
        val value = cond.params["value"]?.trim().orEmpty()
        if (name.isEmpty()) {
            issues.add("Skipped condition with no variable name.")
            return null
        }
        // A greater/less comparison with no value would leave the #if incomplete.
        if (value.isEmpty() && (cond.type == WizardConditionType.VAR_GREATER || cond.type == WizardConditionType.VAR_LESS)) {
            issues.add("Skipped comparison of @$name with no value.")
            return null
        }
        // VAR_EQUALS accepts an empty value and yields "@name == ".
        return when (cond.type) {
            WizardConditionType.VAR_EQUALS -> {
                // The value is written bare: `#if` compares text literally.
                "@$name == $value"
            }
            WizardConditionType.VAR_GREATER -> "@$name > $value"
            WizardConditionType.VAR_LESS -> "@$name < $value"
            else -> {
                issues.add("Unsupported condition type: ${cond.type}")
                null
            }
        }
    }
}
