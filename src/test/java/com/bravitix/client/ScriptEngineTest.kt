/*
 * Builds a ScriptEngine whose send callback records each outgoing command. It checks trigger
 * placeholders, alias arguments, a one-shot timer and the global ScriptDebug trace. Timer commands
 * run on the single-thread scheduler, so those tests wait on the recorded list.
 */
package com.bravitix.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ScriptEngineTest {
    private val sent = CopyOnWriteArrayList<String>()
    private val vars = mutableMapOf<String, String>()
    private val exec = Executors.newSingleThreadScheduledExecutor()
    private val engine = ScriptEngine({ sent += it }, {}, vars, emptyMap(), exec, NoopMainHandler, {})

    /**
     * This waitFor never fails on its own: it returns after three seconds and leaves the assertion
     * that follows to catch a missing send.
     */
    private fun waitFor(n: Int) { val end = System.currentTimeMillis() + 3000; while (sent.size < n && System.currentTimeMillis() < end) Thread.sleep(10) }

    @Test fun placeholderAtTheEndCapturesTheRestOfTheLine() {
        // The trailing %2 takes everything after "tells you", so "hello there" arrives whole; sent
        // commands carry "\r\n".
        engine.data.triggers += Trigger(name = "t", pattern = "%1 tells you %2", commands = "reply %1 said %2", enabled = true, caseSensitive = false)
        engine.runTriggers("Bob tells you hello there")
        waitFor(1)
        assertEquals(listOf("reply Bob said hello there\r\n"), sent)
    }

    @Test fun aliasArgumentsAndTimers() {
        engine.data.aliases += Alias(name = "k", alias = "k", commands = "kill $1;loot $*", enabled = true)
        // $1 is the first word after the alias and $* is all of them; expandAlias returns lines
        // without the "\r\n" that sent commands get.
        assertEquals(listOf("kill orc", "loot orc 2"), engine.expandAlias("k orc 2"))
        val t = Timer(name = "tick", intervalSec = 1, type = "once", commands = "score")
        engine.startTimer(t)
        assertTrue(engine.isTimerRunning(t.id))
        waitFor(1)
        assertEquals(listOf("score\r\n"), sent)
        exec.shutdown(); exec.awaitTermination(1, TimeUnit.SECONDS)
    }

    @Test fun debugTraceReportsFires() {
        val events = mutableListOf<ScriptDebug.Event>()
        val l = object : ScriptDebug.Listener {
            override fun onTraceEvent(event: ScriptDebug.Event) { events += event }
            override fun onTraceCleared() { events.clear() }
        }
        // ScriptDebug is shared across tests, so the finally block turns it off and drops the
        // listener even when an assertion fails.
        ScriptDebug.addListener(l); ScriptDebug.enabled = true
        try {
            engine.data.triggers += Trigger(name = "gold", pattern = "gold", commands = "get gold", enabled = true, caseSensitive = false)
            engine.runTriggers("You see gold here.")
            // This is asserted with no wait, so the trace event must be delivered before
            // runTriggers returns.
            assertEquals(ScriptDebug.Category.TRIGGER_FIRE, events.single().category)
            ScriptDebug.clear()
            assertTrue(events.isEmpty())
        } finally { ScriptDebug.enabled = false; ScriptDebug.removeListener(l) }
    }
}
