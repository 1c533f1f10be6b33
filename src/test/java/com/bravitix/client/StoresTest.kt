/*
 * Checks persistence round trips and pure helpers against a fresh in-memory Prefs store installed
 * before each test, so nothing saved leaks between tests. ScriptStore, ChannelStore and
 * FeatureStore are saved and loaded under different keys to show what separates their data.
 * FatigueAlert, TinTinPluginParser and WizardCodeGenerator are checked as plain functions.
 */
package com.bravitix.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class StoresTest {
    @Before fun freshPrefs() = Prefs.install(InMemoryKeyValueStore())

    @Test fun scriptStoreRoundTrip() {
        val d = ScriptData()
        d.aliases += Alias(name = "k", alias = "k", commands = "kill $1", enabled = true, folder = "war")
        d.triggers += Trigger(name = "t", pattern = "^x", commands = "y", enabled = false, caseSensitive = true, isRegex = true)
        d.timers += Timer(name = "m", intervalSec = 5, type = "once", commands = "z")
        d.variables += Variable(name = "v", value = "1")
        // The "empty" folder holds no alias and must still come back, in its order.
        d.folders["alias"] = mutableListOf("war", "empty")
        ScriptStore.save("Bob", d, "h_1")
        val back = ScriptStore.load("Bob", "h_1")
        assertEquals(d.aliases, back.aliases); assertEquals(d.triggers, back.triggers)
        assertEquals(d.timers, back.timers); assertEquals(d.variables, back.variables)
        assertEquals(listOf("war", "empty"), back.folders["alias"])
        // A name that was never saved loads as empty data.
        assertTrue(ScriptStore.load("Other").aliases.isEmpty())
    }

    @Test fun channelAndFeatureStores() {
        ChannelStore.save("Bob", listOf(CustomChannel(name = "Trade", patternString = "^\\[Trade\\]")), "h_1")
        assertEquals("Trade", ChannelStore.load("Bob", "h_1").single().name)
        // The third argument keys the data, so the same name loaded without it finds nothing.
        assertTrue(ChannelStore.load("Bob").isEmpty())
        // With nothing saved, every GameFeature is on; a saved set applies only to its name, host
        // and port, so port 2 still gets the default.
        assertEquals(GameFeature.entries.toSet(), FeatureStore.load("Bob", "h", 1))
        FeatureStore.save("Bob", "h", 1, setOf(GameFeature.VITALS))
        assertEquals(setOf(GameFeature.VITALS), FeatureStore.load("Bob", "h", 1))
        assertEquals(GameFeature.entries.toSet(), FeatureStore.load("Bob", "h", 2))
    }

    @Test fun fatigueCrossesLowOnlyOnTheWayDown() {
        assertEquals(50, FatigueAlert.percent(50, 100))
        // A zero maximum gives null rather than a percentage.
        assertNull(FatigueAlert.percent(5, 0))
        // The first argument is the earlier reading. Going from 25 to 10 crosses; going from 10 to
        // 5 does not, since 10 is already low. A missing earlier reading never counts.
        assertTrue(FatigueAlert.crossedLow(25, 10))
        assertFalse(FatigueAlert.crossedLow(10, 5))
        assertFalse(FatigueAlert.crossedLow(null, 5))
    }

    @Test fun tinTinPluginParsing() {
        val p = TinTinPluginParser.parse("p", "#alias {hi} {say hello}\n#tick {t} {score} {x}\n#var {gold} {5}\n#bogus {a}\n#action {Alas, you cannot go %1} {say blocked %1}")
        // A %1 at the end of an action becomes a capture group that takes the rest of the line.
        // The five lines yield one trigger, one alias, one timer, one variable and two errors.
        assertEquals("that way...", Regex(p.triggers.single().pattern).find("Alas, you cannot go that way...")!!.groupValues[1])
        assertEquals("hi", p.aliases.single().alias)
        assertEquals(10, p.timers.single().intervalSec)
        assertEquals("5", p.variables.single().value)
        assertEquals(2, p.errors.size)
        // A leading ^ survives translation and still anchors the match.
        assertTrue(Regex(TinTinPluginParser.parse("q", "#action {^You are hungry} {eat}").triggers.single().pattern).containsMatchIn("You are hungry"))
    }

    @Test fun wizardVariableEqualsTextHolds() {
        val st = WizardTriggerState(examples = listOf("x"), tokens = listOf(WizardPatternToken("x", "literal")),
            actions = listOf(WizardAction(WizardActionType.SEND_COMMAND, mapOf("command" to "flee"))),
            conditions = listOf(WizardCondition(WizardConditionType.VAR_EQUALS, mapOf("name" to "mode", "value" to "safe"))))
        val body = WizardCodeGenerator.generate(st, "Me").commands
        val sent = mutableListOf<String>()
        // The generated body is split with splitBraceBalanced and run with mode set to safe, so
        // the VAR_EQUALS condition holds and flee is sent.
        CommandProcessor.processGroup(CommandProcessor.splitBraceBalanced(body, ";\n"), emptyList(), mutableMapOf("mode" to "safe"), emptyMap(), { sent += it }, {})
        assertEquals(listOf("flee\r\n"), sent)
        val anyTail = st.copy(tokens = listOf(WizardPatternToken("Bob", "player"), WizardPatternToken(" says ", "literal"), WizardPatternToken("x", "anything")))
        // The trailing anything token becomes capture group 2 and takes the rest of the line.
        assertEquals("hello there", Regex(WizardCodeGenerator.generate(anyTail, "Me").pattern).find("Bob says hello there")!!.groupValues[2])
    }
}
