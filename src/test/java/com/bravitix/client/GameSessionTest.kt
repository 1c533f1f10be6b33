/*
 * Checks one GameSession against a GameServerStub. It covers login, MSDP data and screen text. It
 * also checks that a case-insensitive trigger sends its command, and that a second session's say
 * is captured in the first session's Say channel log. SessionManager is cleared after each test.
 */
package com.bravitix.client

import com.bravitix.stub.GameServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameSessionTest {
    private val server = GameServerStub(mapOf("Bob" to "secret", "Ann" to "pw"))
    private var port = 0

    @Before fun up() { port = server.start() }
    @After fun down() { SessionManager.clear(); server.stop() }

    @Test fun sessionLogsInShowsTextRunsTriggersAndCapturesChannels() {
        val s = SessionManager.createAndActivate("Bob", "secret", "localhost", port)!!
        s.loadSettings()
        // The trigger is added straight into the script data, so it reacts to the room text that
        // follows the login.
        s.scriptEngine.data.triggers += Trigger(name = "sq", pattern = "Town Square", commands = "say found it", enabled = true, caseSensitive = false)
        waitUntil("login") { s.login.loggedIn }
        // After login, the character name is available from MSDP.
        assertEquals("Bob", s.msdp["CHARACTER_NAME"])
        waitUntil("room text") { screenText(s).contains("Town Square") }
        waitUntil("trigger's say") { screenText(s).contains("You say, 'found it'") }
        val ann = SessionManager.createAndActivate("Ann", "pw", "localhost", port)!!
        waitUntil("second login") { ann.login.loggedIn }
        ann.send("say hi Bob\r\n")
        // Ann's say reaches Bob and is stored under Bob's "Say" log.
        waitUntil("say captured") { s.channelLogs["Say"]?.any { it.endsWith("Ann says, 'hi Bob'") } == true }
    }
}
