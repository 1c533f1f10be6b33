/*
 * Converts a CMUD package, read as SQLite bytes, into one generated Lua file plus a list of
 * imported entities and their warnings. `importPkg` reads the "settings" table into `SettingRow`
 * records and groups them by kind. It then writes Lua sections in a fixed order: class flags,
 * variable seeds, aliases, triggers, the login-class default, speed-walks, buttons and finally the
 * `zsafe` alias. Each script body is emitted unchanged as a Lua long string and passed to
 * `ZS.run`, gated by `ZS.clsEnabled` on its class path. `scanBody` flags unsupported commands and
 * functions, and `luaStr`/`luaLong` quote every value placed into the Lua source.
 */
package com.bravitix.client

import java.io.File

/**
 * Imports a CMUD package (an SQLite file) into a single `.lua` file whose bodies keep their
 * ORIGINAL zScript syntax and run through the ZS interpreter.
 *
 * Class folders become per-class ENABLE/DISABLE toggles, switched with the generated `zsafe`
 * alias (`zsafe <class> on|off`).
 */
object CmudImporter {

    // Column indices in the package's "settings" table
    private const val COL_ID = 0
    /**
     * The importer branches on these kind values: 1 class folder, 2 alias, 3 variable, 4
     * speed-walk, 5 trigger, 6 timer and 7 button; rows of any other kind are ignored.
     */
    private const val COL_KIND = 1
    private const val COL_SUBKIND = 2
    private const val COL_PARENT = 4
    private const val COL_ENABLED = 7
    private const val COL_NAME = 13
    private const val COL_VAL = 15

    /**
     * `scanBody` accepts these #commands as known, along with any abbreviation of at least two
     * letters that prefixes exactly one entry.
     */
    private val SUPPORTED = setOf(
        "VAR", "VARIABLE", "ADD", "MATH", "IF", "CASE", "LOOP", "LOO", "WHILE",
        "SHOW", "ECHO", "SAY", "PRINT", "WIN", "WINDOW", "CAPTURE", "GAG", "SEND",
        "CR", "T+", "T-", "WAIT", "WA"
    )
    /**
     * These #commands are recognized but reported as doing nothing; only an exact match gets the
     * no-op note.
     */
    private val NOOPS = setOf("BEEP", "CLR", "SLOW", "STEP", "PAUSE", "TS", "TZ", "NOOP", "NOP", "EXECWIN", "C+", "C-")
    /**
     * %functions named here are not flagged by `scanBody`; any other name followed by "(" is.
     */
    private val FUNCS = setOf(
        "ansi", "random", "ismember", "item", "numitems", "additem", "delitem",
        "float", "int", "abs", "eval", "concat", "format", "word", "trim", "lower", "upper",
        "len", "proper", "if"
    )
    /**
     * A trigger whose pattern matches this goes into the "LoginAutomation" class, which starts
     * switched off.
     */
    private val LOGIN_PROMPT = Regex("(?i)(what name|name do you wish|enter your name|your password|password:)")

    // zsafe without arguments lists the class toggles; with a class and on|off it sets that class's flag.
    private val ZSAFE_ALIAS = "\n" + """
do
    mud.alias([==[zsafe(?:\s+(.*))?]==], function()
        local rest = ((matches and matches[2]) or ""):match("^%s*(.-)%s*$")
        if rest == "" then
            mud.note("==== zsafe: CMUD class toggles ====")
            local names = {}
            for k in pairs(ZS.classes) do names[#names + 1] = k end
            table.sort(names)
            for _, k in ipairs(names) do
                mud.note("  " .. k .. " = " .. tostring(ZS.classes[k] ~= false))
            end
            mud.note("  (zsafe <class> on|off)")
            return
        end
        local name, state = rest:match("^(.-)%s+(%S+)$")
        if not name then mud.note("usage: zsafe <class> on|off") return end
        local on = (state:lower() == "on" or state == "1" or state:lower() == "true")
        ZS.classes[name] = on
        if type(ZS._markDirty) == "function" then ZS._markDirty() end
        mud.note("[zsafe] " .. name .. " = " .. tostring(on))
    end)
end
""".trimIndent() + "\n"

    fun looksLikeCmudPkg(bytes: ByteArray): Boolean = SqliteFile.looksLikeSqlite(bytes)

    /**
     * If the "settings" table can't be read, the result holds no entities and a single error, and
     * no file is written.
     */
    fun importPkg(bytes: ByteArray, outputDir: File, sourcePath: String): MudletImporter.ImportResult {
        val entities = mutableListOf<MudletImporter.ImportedEntity>()
        val errors = mutableListOf<String>()
        val rows = try { SqliteFile.readTable(bytes, "settings") }
        catch (e: Exception) { return MudletImporter.ImportResult(sourcePath, emptyList(), listOf("Couldn't read CMUD package: ${e.message}")) }

        // The name comes from column 3 of the first "desc" row; a missing, blank or unreadable
        // value falls back to "CmudPackage".
        val pkgName = try { SqliteFile.readTable(bytes, "desc").firstOrNull()?.str(3)?.takeIf { it.isNotBlank() } ?: "CmudPackage" }
        catch (e: Exception) { "CmudPackage" }
        // Example: "My Pkg!" becomes "My_Pkg_", so the output file is "My_Pkg__cmud.lua".
        val slug = pkgName.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val outFile = File(outputDir, "${slug}_cmud.lua")

        // ── Parsed settings rows ──
        class SettingRow(val id: Long, val kind: Long, val subkind: Long, val parent: Long,
                val enabled: Boolean, val name: String, val value: String)
        // A null id falls back to the SQLite rowid, and a null kind becomes -1, which no section
        // selects. A null enabled column reads as -1 and so counts as enabled; only an explicit 0
        // disables a row.
        val recs = rows.map { r ->
            SettingRow(r.int(COL_ID) ?: r.rowid, r.int(COL_KIND) ?: -1L, r.int(COL_SUBKIND) ?: 0L, r.int(COL_PARENT) ?: 0L,
                (r.int(COL_ENABLED) ?: -1L) != 0L, r.str(COL_NAME).orEmpty(), r.str(COL_VAL).orEmpty())
        }
        // When ids repeat, the last row with that id wins.
        val byId = recs.associateBy { it.id }

        fun classPath(node: SettingRow): String {   // enclosing class folder names, outermost first, joined with "/"
            val segs = mutableListOf<String>()
            // The depth cap of 16 ends the walk even if parent links form a cycle. Non-class
            // ancestors are passed through but not named, so class "Combat" inside class "PvP"
            // gives "PvP/Combat".
            var cur = byId[node.parent]; var d = 0
            while (cur != null && d++ < 16) { if (cur.kind == 1L && cur.name.isNotBlank()) segs.add(0, cur.name); cur = byId[cur.parent] }
            return segs.joinToString("/")
        }

        val out = StringBuilder()
        out.appendLine("-- ============================================================")
        out.appendLine("-- Imported CMUD package: ${commentText(pkgName)}")
        out.appendLine("-- Source: ${commentText(sourcePath)}")
        out.appendLine("-- Bodies run as ORIGINAL zScript via the ZS interpreter —")
        out.appendLine("-- interpreter improvements apply on client updates without")
        out.appendLine("-- re-importing.  Class folders map to toggles: type 'zsafe'")
        out.appendLine("-- to list them, 'zsafe <class> on|off' to flip one.")
        out.appendLine("-- ============================================================")
        out.appendLine()

        // 1. Class folders -> enabled flags in ZS.classes (don't override an existing user setting)
        val classes = recs.filter { it.kind == 1L && it.name.isNotBlank() }
        // The leading ";" stops Lua from reading the parenthesized function as a call on the
        // previous line's expression.
        out.appendLine(";(function()")
        for (c in classes) {
            // The nil check keeps a value the user already set with zsafe; only the first load
            // seeds the CMUD enabled state.
            out.appendLine("    if ZS.classes[${luaStr(c.name)}] == nil then ZS.classes[${luaStr(c.name)}] = ${if (c.enabled) "true" else "false"} end")
        }
        out.appendLine("end)();")
        out.appendLine()

        // 2. Variables -> ZS.vars seeds (only where not already set)
        val vars = recs.filter { it.kind == 3L }
        out.appendLine(";(function()")
        // Blank-named variables are skipped here, but the entity text below still counts every
        // kind-3 row.
        for (v in vars) if (v.name.isNotBlank()) {
            // Values are always seeded as Lua strings, numeric ones included.
            out.appendLine("    if ZS.vars[${luaStr(v.name)}] == nil then ZS.vars[${luaStr(v.name)}] = ${luaLong(v.value)} end")
        }
        out.appendLine("end)();")
        out.appendLine()
        entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.SCRIPT,
            "${vars.size} variables (kept in ZS.vars)", outFile))

        // 3. Aliases -> mud.alias dispatching through the interpreter
        var hasLoginTrigger = false
        for (a in recs.filter { it.kind == 2L }) {
            if (a.name.isBlank()) continue
            val flags = scanBody(a.value).toMutableList()
            // Disabled aliases are reported with a note and get no Lua code.
            val cls = classPath(a); if (!a.enabled) { entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.ALIAS, a.name, outFile, listOf("disabled in CMUD — not imported"))); continue }
            emitAlias(out, a.name, a.value, cls)
            entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.ALIAS, a.name, outFile, flags))
        }

        // 4. Triggers -> mud.triggerRegex dispatching through the interpreter
        for (t in recs.filter { it.kind == 5L }) {
            // A trigger with a blank pattern is reported only if it has a body; otherwise it is
            // dropped with no entry.
            if (t.name.isBlank()) { if (t.value.isNotBlank()) entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.TRIGGER, "(empty pattern)", outFile, listOf("trigger has no pattern — skipped"))); continue }
            val flags = scanBody(t.value).toMutableList()
            if (!t.enabled) { entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.TRIGGER, t.name, outFile, listOf("disabled in CMUD — not imported"))); continue }
            // Warnings from the pattern conversion are added to the body's scan flags.
            val conv = ZScriptPattern.toRegex(t.name); flags.addAll(conv.warnings)
            // A login-prompt match replaces the folder class path, so only the LoginAutomation
            // toggle controls the trigger.
            val cls = if (LOGIN_PROMPT.containsMatchIn(t.name)) { hasLoginTrigger = true; flags.add("login-automation trigger — imported DISABLED (zsafe LoginAutomation on  to arm)"); "LoginAutomation" } else classPath(t)
            out.appendLine("do")
            out.appendLine("    local _body = ${luaLong(t.value)}")
            out.appendLine("    local _cls = ${luaStr(cls)}")
            out.appendLine("    mud.triggerRegex(${luaLong(conv.regex)}, function(...)")
            out.appendLine("        if not ZS.clsEnabled(_cls) then return end")
            // The first handler argument is the matched line and the rest are captures, shifted so
            // P[1] is the first capture. For example, ("You hit orc", "orc") gives P.line "You hit
            // orc" and P[1] "orc".
            out.appendLine("        local a = {...}")
            out.appendLine("        local P = { line = a[1] }")
            out.appendLine("        for i = 2, #a do P[i - 1] = a[i] end")
            out.appendLine("        ZS.run(_body, P)")
            out.appendLine("    end)")
            out.appendLine("end")
            out.appendLine()
            entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.TRIGGER, t.name, outFile, flags))
        }
        // This is emitted after all triggers and only if at least one was rerouted. The nil check
        // keeps an existing user choice.
        if (hasLoginTrigger) out.appendLine(";(function() if ZS.classes[\"LoginAutomation\"] == nil then " +
            "ZS.classes[\"LoginAutomation\"] = false end end)();\n")

        // 5. Kind 4 -> speed-walk aliases
        for (m in recs.filter { it.kind == 4L }) {
            // Disabled or unnamed speed-walks are skipped without an entity entry.
            if (m.name.isBlank() || !m.enabled) continue
            out.appendLine("mud.alias(${luaLong(aliasPattern(m.name))}, function() ZS.walk(${luaLong(m.value)}) end)")
            entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.ALIAS, "${m.name} (speedwalk)", outFile))
        }
        out.appendLine()

        // 6. Buttons (kind 7): command buttons -> behavior-equivalent aliases;
        //    gauges (subkind 5 — BraviTix has no button bar) and empty buttons
        //    are skipped with an explicit note.
        for (b in recs.filter { it.kind == 7L }) {
            // Gauges (subkind 5) and buttons with empty bodies are only reported.
            if (b.subkind == 5L || b.value.isBlank()) {
                entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.SCRIPT, "button: ${b.name}", outFile,
                    listOf("CMUD button/gauge — no button bar in BraviTix; ${if (b.subkind == 5L) "gauge skipped" else "skipped (empty)"}")))
                continue
            }
            // The alias name keeps just lowercase letters and digits, so "Heal Me!" becomes
            // "healme". A name left empty is dropped without a report.
            val alias = b.name.lowercase().replace(Regex("[^a-z0-9]"), "")
            if (alias.isBlank()) continue
            val flags = scanBody(b.value).toMutableList()
            flags.add("was a CMUD button — now the alias '$alias'")
            emitAlias(out, alias, b.value, classPath(b))
            entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.ALIAS, "$alias (button '${b.name}')", outFile, flags))
        }

        // 7. Timers (kind 6) — not converted, only reported
        for (tm in recs.filter { it.kind == 6L }) {
            entities.add(MudletImporter.ImportedEntity(MudletImporter.Type.TIMER, tm.name.ifBlank { "(unnamed timer)" }, outFile,
                listOf("CMUD timers aren't imported yet — recreate in Tools → Timers")))
        }

        // The `zsafe` alias is written after all imported aliases.
        out.append(ZSAFE_ALIAS); out.appendLine()
        out.appendLine("mud.note(${luaStr("[CMUD] $pkgName loaded — type 'zsafe' to see class toggles.")})")

        // A write failure is recorded as an error, but the entities gathered so far are still
        // returned.
        try { outFile.writeText(out.toString(), Charsets.UTF_8) } catch (e: Exception) { errors.add("Couldn't write ${outFile.name}: ${e.message}") }
        val result = MudletImporter.ImportResult(sourcePath, entities, errors)
        ScriptErrorLog.log("import", "CMUD import $sourcePath: ${result.totalEntities} entities, ${result.flaggedEntities.size} flagged, ${errors.size} errors")
        return result
    }

    /** Build an alias wrapper around an interpreter-run body. */
    private fun emitAlias(sb: StringBuilder, name: String, body: String, cls: String) {
        // The pattern matches the name followed by optional text, which the handler reads as
        // matches[2]. For "heal bob now", P.rest is "bob now", P[1] is "bob" and P[2] is "now".
        val escaped = aliasPattern(name)
        sb.appendLine("do")
        sb.appendLine("    local _body = ${luaLong(body)}")
        sb.appendLine("    local _cls = ${luaStr(cls)}")
        sb.appendLine("    mud.alias(${luaLong(escaped)}, function()")
        sb.appendLine("        if not ZS.clsEnabled(_cls) then return end")
        sb.appendLine("        local rest = (matches and matches[2]) or \"\"")
        sb.appendLine("        local P = { rest = rest }")
        sb.appendLine("        for w in rest:gmatch(\"%S+\") do P[#P + 1] = w end")
        sb.appendLine("        ZS.run(_body, P)")
        sb.appendLine("    end)")
        sb.appendLine("end")
        sb.appendLine()
    }

    /**
     * Each regex metacharacter in the name gets a backslash, so "a.b" yields "a\.b(?:\s+(.*))?".
     * No anchors are added.
     */
    private fun aliasPattern(name: String): String {
        val regexSpecial = "\\^$.|?*+()[]{}"
        val esc = StringBuilder()
        for (ch in name) { if (ch in regexSpecial) esc.append('\\'); esc.append(ch) }
        return "$esc(?:\\s+(.*))?"
    }

    /** Flags zScript #commands and %functions in a body that BraviTix doesn't support or treats as no-ops. */
    internal fun scanBody(body: String): List<String> {
        // Keys in `seen` are prefixed c, n or f, so each message appears once per body and the
        // three kinds don't collide.
        val flags = mutableListOf<String>(); val seen = LinkedHashSet<String>()

        // This captures letters with an optional trailing + or -, or digits; digit-only captures
        // are skipped below.
        val cmdRe = Regex("#([A-Za-z]+[+-]?|\\d+)")
        for (m in cmdRe.findAll(body)) {
            val cmd = m.groupValues[1].uppercase()
            if (cmd.matches(Regex("\\d+"))) continue
            // Unknown unless it is a known command or an unambiguous abbreviation of one
            if (cmd !in SUPPORTED && cmd !in NOOPS &&
                SUPPORTED.count { it.startsWith(cmd) && cmd.length >= 2 } != 1 &&
                NOOPS.count { it.startsWith(cmd) && cmd.length >= 2 } != 1 &&
                seen.add("c$cmd")) { flags.add("#$cmd not supported — those commands are skipped"); continue }
            // An abbreviation of a no-op command passes the check above but gets no note here.
            if (cmd in NOOPS && seen.add("n$cmd")) flags.add("#$cmd is a no-op in BraviTix")
        }
        // Only names followed directly by "(" are checked.
        for (mm in Regex("%([a-zA-Z_][a-zA-Z0-9_]*)\\(").findAll(body)) {
            val fn = mm.groupValues[1].lowercase()
            if (fn !in FUNCS && seen.add("f$fn")) flags.add("%$fn() not supported — evaluates blank")
        }
        return flags
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines aren't
     * doubled.
     */
    private fun luaStr(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""
    /**
     * Line breaks are flattened so the value stays inside a single Lua "--" comment line.
     */
    private fun commentText(s: String) = s.replace('\r', ' ').replace('\n', ' ')
    private fun luaLong(s: String): String {
        // Picks the lowest long-bracket level, starting at two, whose closing form does not occur
        // in the text and whose closer cannot join the text's end, so the body cannot end the Lua
        // string early. For example, text containing "]==]" or ending in "]==" is emitted as
        // [===[...]===].
        var eq = 2; while (s.contains("]" + "=".repeat(eq) + "]") || s.endsWith("]" + "=".repeat(eq))) eq++
        val e = "=".repeat(eq); val body = if (s.startsWith("\n") || s.startsWith("\r")) "\n$s" else s
        // Lua drops a newline right after an opening long bracket, so a body that starts with a
        // line break was given one extra newline first to keep it.
        return "[$e[$body]$e]"
    }
}
