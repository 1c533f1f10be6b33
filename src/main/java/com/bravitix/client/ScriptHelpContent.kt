/*
 * Holds a fixed, in-memory list of help sections and offers two lookups over it. Each section is
 * tagged with a category and carries a title, syntax lines, a description and optional examples.
 * filter does an all-words, case-insensitive substring search across every field of a section.
 * findByKeyword tries progressively looser matches: title equality, then title substring, then
 * syntax substring, and finally filter. Both return sections in list order, so the order of the
 * sections list decides which of several matches wins.
 */
package com.bravitix.client

/**
 * The static catalog behind [ScriptHelpActivity]: one section per `#` command family of
 * [CommandProcessor], the substitutions, triggers, aliases, timers, TinTin `.tt` plugins
 * ([TinTinPluginParser]) and the Lua API the engines install ([LuaEngine]).
 */
object ScriptHelpContent {

    /**
     * Each constant carries the label shown for its group. filter also searches this label, so a
     * query such as "control" matches every FLOW section even when the section's own text lacks
     * the word.
     */
    enum class Category(val label: String) {
        COMMANDS("Commands"),
        FLOW("Control flow"),
        SUBSTITUTION("Substitution"),
        TRIGGERS("Triggers"),
        ALIASES("Aliases"),
        TIMERS("Timers"),
        TINTIN("TinTin plugins"),
        LUA("Lua"),
    }

    /**
     * syntax may hold several forms separated by new lines. examples defaults to empty, so a
     * section without examples adds nothing extra to the text that filter searches.
     */
    data class Section(
        val category: Category,
        val title: String,
        val syntax: String,
        val description: String,
        val examples: List<String> = emptyList(),
    )

    /**
     * Sections are grouped by category, and their order here is what the lookups rely on. For
     * example, findByKeyword("timer") finds no title equal to "timer". The title-substring pass
     * then stops at "#timer" among the commands, before it reaches the later "Timers" section.
     */
    val sections: List<Section> = listOf(
        // ── Commands ──
        Section(Category.COMMANDS, "#var", "#var {name} {value}\n#var name value\n#var name\n#var",
            "Sets a variable; the value is substituted once, when set. A leading @ on the name " +
                "is dropped. `#var name` shows one value, bare `#var` lists them all.",
            listOf("#var {target} {big orc}", "#var hp @msdp.HEALTH")),
        Section(Category.COMMANDS, "#math", "#math {name} {expression}",
            "Integer arithmetic into a variable: + - * /, parentheses, @var. Anything it " +
                "cannot read counts as 0, as does division by zero.",
            listOf("#math {pct} {@hp * 100 / @maxhp}")),
        Section(Category.COMMANDS, "#format", "#format {dest} {template} {arg1} {arg2} ...",
            "Fills \$1..\$N in the template with the arguments and \$* with all of them, " +
                "then stores the result in @dest.",
            listOf("#format {msg} {\$1 has \$2 gold} {Bob} {5}")),
        Section(Category.COMMANDS, "#note", "#note {text}\n#note text",
            "Shows a line in the terminal only; it is never sent to the MUD.",
            listOf("#note Target is @target")),
        Section(Category.COMMANDS, "#timer", "#timer start|stop|toggle <name>",
            "Starts, stops or toggles a timer by name (any case).",
            listOf("#timer start autobuff")),
        Section(Category.COMMANDS, "#wait", "#wait <seconds>",
            "Pauses a script body before its next commands; fractions are allowed.",
            listOf("stand;#wait 1.5;north")),
        Section(Category.COMMANDS, "#N (repeat)", "#<count> <command>",
            "Runs the command count times (1 to 1000).",
            listOf("#3 north")),

        // ── Control flow ──
        Section(Category.FLOW, "#if / #elseif / #else",
            "#if {cond} {then} {else}\n#if {cond} {body}\n#elseif {cond} {body}\n#else {body}",
            "Runs the first branch whose condition holds. Compare with == != < > <= >=, join " +
                "with && and || and parentheses. == and != compare numbers unless a side " +
                "holds letters, then text exactly. Body commands are split on ; and new lines.",
            listOf("#if {@hp < 100} {flee} {kill @target}",
                "#if {@class == mage} {cast shield}\n#else {wield sword}")),
        Section(Category.FLOW, "#while", "#while {cond} {body}",
            "Repeats the body while the condition holds (checked again each pass); stops " +
                "after 10000 passes.",
            listOf("#var n 0;#while {@n < 3} {#math {n} {@n + 1};say @n}")),
        Section(Category.FLOW, "#switch", "#switch {value} {#case {x} {body}; #default {body}}",
            "Runs the first #case whose text equals the value exactly, else #default.",
            listOf("#switch {@class} {#case {mage} {cast shield}; #default {wield sword}}")),
        Section(Category.FLOW, "#foreach", "#foreach {list} {var} {body}",
            "Sets @var to each item of a list separated by ; or , and runs the body.",
            listOf("#foreach {bread,water} {item} {buy @item}")),
        Section(Category.FLOW, "#break / #continue / #halt", "#break\n#continue\n#halt",
            "#break leaves the current #while or #foreach, #continue starts its next pass, " +
                "#halt leaves every enclosing body at once."),

        // ── Substitution ──
        Section(Category.SUBSTITUTION, "@var", "@name",
            "Replaced by the variable's value; unknown names stay as written.",
            listOf("kill @target")),
        Section(Category.SUBSTITUTION, "@msdp", "@msdp.KEY",
            "Replaced by the game's live MSDP value.",
            listOf("#note HP @msdp.HEALTH/@msdp.HEALTH_MAX")),
        Section(Category.SUBSTITUTION, "%N captures", "%1 %2 ...",
            "In a trigger body: the text the trigger's captures matched.",
            listOf("#var last_tell %1")),
        Section(Category.SUBSTITUTION, "\$N alias arguments", "\$1 \$2 ... \$*",
            "In an alias body: the words typed after the alias name; \$* is all of them.",
            listOf("kill \$1;get all \$*")),

        // ── Triggers, aliases, timers ──
        Section(Category.TRIGGERS, "Triggers", "pattern -> commands",
            "Tested on every line of game output (colours removed). Plain text matches " +
                "anywhere in the line; %1-%9 capture text; regex triggers take a Java " +
                "regular expression. Case is ignored unless the trigger is case-sensitive.",
            listOf("%1 tells you, '%2'  ->  #note tell from %1")),
        Section(Category.TRIGGERS, "Trigger recipes", "recipe + fields",
            "Ready-made triggers (auto-loot, auto-flee at low HP, auto-eat, auto-reply to " +
                "tells, ...): pick one and fill in its fields."),
        Section(Category.ALIASES, "Aliases", "name -> commands",
            "A line that is the alias name, or starts with it and a space (any case), runs " +
                "the body instead; commands split on ; and new lines. Aliases may call aliases.",
            listOf("k  ->  kill \$1")),
        Section(Category.TIMERS, "Timers", "name, interval (s), commands",
            "Repeat timers run their body every interval; other timers once after it. " +
                "Start and stop them in the timer list or with #timer."),

        // ── TinTin plugins ──
        Section(Category.TINTIN, "TinTin .tt plugins",
            "#action {pattern} {commands}\n#alias {name} {commands}\n" +
                "#tick {name} {commands} {seconds}\n#variable {name} {value}",
            "A .tt file adds triggers (#action / #act), aliases (#alias / #al), repeat timers " +
                "(#tick) and variables (#variable / #var). Lines starting with / or ; are " +
                "comments; #nop, #gag, #highlight, #sub and a few more are skipped; unknown " +
                "directives are reported.",
            listOf("#action {%1 arrives.} {kill %1}", "#tick {save} {save} {300}")),

        // ── Lua ──
        Section(Category.LUA, "mud.send / mud.note", "mud.send(cmd)\nmud.note(text)\nprint(...)",
            "Send a line to the MUD, or show one in the terminal (print too).",
            listOf("mud.send(\"look\")")),
        Section(Category.LUA, "mud.msdp / mud.vars / gmcp", "mud.msdp(KEY)\nmud.vars.name\ngmcp.Char.Vitals.hp",
            "Read MSDP values (nil when absent); read and write the script variables " +
                "(nil deletes); gmcp.* maps common GMCP paths onto MSDP.",
            listOf("mud.vars.target = \"orc\"", "if tonumber(mud.msdp(\"HEALTH\")) < 50 then mud.send(\"flee\") end")),
        Section(Category.LUA, "mud.trigger", "mud.trigger(pattern, fn [, name])",
            "Calls fn(line, captures...) for each game line matching the Lua pattern; " +
                "returns an id. The global `matches` holds the match and captures.",
            listOf("mud.trigger(\"You gained (%d+) experience\", function(line, xp) mud.note(xp) end)")),
        Section(Category.LUA, "mud.alias", "mud.alias(name, fn)",
            "Calls fn(args) when the typed line's first word is exactly name; Lua aliases " +
                "are tried before the others.",
            listOf("mud.alias(\"hi\", function(who) mud.send(\"say hi \" .. who) end)")),
        Section(Category.LUA, "mud.timer / mud.tick / mud.cancel",
            "mud.timer(seconds, fn)\nmud.tick(seconds, fn)\nmud.cancel(id)",
            "mud.timer runs fn once after the delay, mud.tick every interval; both return an " +
                "id for mud.cancel.",
            listOf("local id = mud.tick(60, function() mud.send(\"score\") end)")),
        Section(Category.LUA, "Mudlet names", "send, echo, cecho, tempTimer, tempTrigger, " +
                "enableTrigger, disableTrigger, killTrigger, getVariable, setVariable, expandAlias",
            "Mudlet-style globals over the same engine: colour tags are stripped from echo, " +
                "tempTimer/tempTrigger take functions only, expandAlias sends the line as is. " +
                "No io or os; require gives stub modules.",
            listOf("tempTimer(2, function() send(\"stand\") end)")),
    )

    /** Sections whose text holds every word of [query] (any case); all for a blank query. */
    fun filter(query: String): List<Section> {
        // For an all-blank query, trimming leaves an empty string and split then yields one empty
        // word. The isNotEmpty filter drops it, so the query ends with no words.
        val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A blank query returns the sections list itself rather than a filtered copy.
        if (words.isEmpty()) return sections
        // Each section's category label, title, syntax, description and examples are joined with
        // new lines and lowercased into one searchable text, so a word can match any field. A word
        // can never span two fields, because split leaves no whitespace inside a word.
        return sections.filter { s ->
            val text = listOf(s.category.label, s.title, s.syntax, s.description, *s.examples.toTypedArray())
                .joinToString("\n").lowercase()
            // Every word must appear, as a substring and in any order. For example, "tick" finds
            // the TinTin section through #tick and the Lua timer section through mud.tick, while
            // "tick cancel" keeps only the Lua one.
            words.all { it in text }
        }
    }

    /** The section a keyword such as `#wait` or `mud.tick` points to, or null. */
    fun findByKeyword(keyword: String): Section? {
        // Lowercasing here and on each title and syntax makes every stage case-insensitive.
        val k = keyword.trim().lowercase()
        // An empty keyword is contained in every title, and filter would return every section for
        // it, so it returns null instead.
        if (k.isEmpty()) return null
        // The stages run strictly in order, and each one picks the first hit in list order. For
        // example, "#else" equals no title, but the substring pass finds it in "#if / #elseif /
        // #else". Only when no title or syntax holds the keyword does filter run, splitting it
        // into words; this way a keyword such as "mud send" can still match through its separate
        // words.
        return sections.firstOrNull { it.title.lowercase() == k }
            ?: sections.firstOrNull { k in it.title.lowercase() }
            ?: sections.firstOrNull { k in it.syntax.lowercase() }
            ?: filter(k).firstOrNull()
    }
}
