/*
 * Runs Lua source in Lua54EngineAdapter and checks what scripts can reach: triggers, aliases,
 * events, MSDP values, shared variables, error reporting and ZS state that persists between
 * engines. Sent commands and notes are collected in lists, variables live in a map shared with the
 * test, and a handler that drops every post means only effects that happen inside the call are
 * asserted.
 */
package com.bravitix.client.lua54

import com.bravitix.client.MainHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Lua54EngineAdapterTest {
    private val sent = mutableListOf<String>()
    private val notes = mutableListOf<String>()
    /**
     * Shared with the engine: Lua writes through mud.vars appear here as strings, and setting a
     * value to nil removes its key.
     */
    private val vars = ConcurrentHashMap<String, String>(mapOf("target" to "rat"))
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * post and postDelayed report success but never run the runnable.
     */
    private val ui = object : MainHandler {
        override fun post(runnable: () -> Unit) = true
        override fun postDelayed(delayMs: Long, runnable: () -> Unit) = true
    }
    /**
     * The map with HEALTH is what mud.msdp reads.
     */
    private val engine = Lua54EngineAdapter({ sent += it }, { notes += it }, mapOf("HEALTH" to "90"), vars, executor, ui)

    @After fun tearDown() {
        engine.shutdown()
        executor.shutdownNow()
    }

    @Test fun pluginTriggerAliasEventAndVarsRun() {
        val err = engine.runFile(
            """
            mud.trigger("^(%w+) arrives", function(line, who) mud.vars.last = who; send("greet " .. who) end)
            mud.alias([[k(?:\s+(.*))?]], function(t) send("kill " .. (t or mud.vars.target)) end)
            registerAnonymousEventHandler("sysConnectionEvent", function(e) mud.vars.hp = mud.msdp("HEALTH") end)
            mud.vars.target = nil
            mud.vars.loaded = 1
            """.trimIndent(), "plugin.lua",
        )
        assertNull(err)
        // The trigger captures "Bob" and sends a greeting.
        engine.runTriggers("Bob arrives from the north.")
        // The alias regex must match the whole input, so "k orc" runs with t = "orc" but "kick
        // orc" does not match.
        assertTrue(engine.tryAlias("k orc"))
        assertFalse(engine.tryAlias("kick orc"))
        engine.raiseEvent("sysConnectionEvent")
        assertEquals(listOf("greet Bob\r\n", "kill orc\r\n"), sent)
        // target is gone, because the script set it to nil. loaded is stored as the string "1".
        assertEquals(mapOf("last" to "Bob", "loaded" to "1", "hp" to "90"), vars)
        assertEquals(1 to 1, engine.triggerCount to engine.aliasCount)
        // reset drops the registered aliases, so the same input no longer matches.
        engine.reset()
        assertFalse(engine.tryAlias("k orc"))
    }

    @Test fun errorsAndRunawayRegexAreReportedNotFatal() {
        // A syntax error comes back as a message instead of being thrown.
        assertNotNull(engine.runFile("mud.trigger(", "broken.lua"))
        engine.runFile(
            """
            mud.trigger("boom", function() error("bad handler") end)
            mud.triggerRegex("(.*,){11}P", function() send("never") end)
            mud.trigger("boom", function() send("after") end)
            """.trimIndent(), "p.lua",
        )
        // Twenty-four "a," pieces with no P give the repeated group endless ways to fail. The
        // engine gives up on that trigger, and the failing handler only adds a note; neither stops
        // the third trigger from sending "after".
        engine.runTriggers("boom " + "a,".repeat(24))
        assertEquals(listOf("after\r\n"), sent)
        assertTrue(notes.any { "bad handler" in it })
        assertTrue(notes.any { "gave up" in it })
    }

    @Test fun zsStateIsWrittenOnShutdownAndRestored() {
        var blob = ""
        val first = Lua54EngineAdapter({}, {}, emptyMap(), vars, executor, ui, zsPersistFn = { blob = it })
        // Only state marked dirty is handed to zsPersistFn, and that happens at shutdown.
        first.runFile("ZS.vars.gold = 5; ZS._markDirty()", "a.lua")
        first.shutdown()
        // The second engine reads the saved text through zsRestoreFn, so gold is 5 again.
        val second = Lua54EngineAdapter({ sent += it }, {}, emptyMap(), vars, executor, ui, zsRestoreFn = { blob })
        second.runFile("send('gold ' .. ZS.vars.gold)", "b.lua")
        second.shutdown()
        assertEquals(listOf("gold 5\r\n"), sent)
    }

    @Test fun zsLoopIndexAndSentenceEndVariable() {
        // #loop 2 runs its body with %i set to 1 and then 2. In "@hp." the period ends the
        // variable name and is kept as text.
        engine.runFile("ZS.vars.hp = 5; ZS.run('#loop 2 {say %i};say I have @hp.', {})", "z.lua")
        assertEquals(listOf("say 1\r\n", "say 2\r\n", "say I have 5.\r\n"), sent)
    }
}
