/*
 * Runs MudConnection against a local GameServerStub that knows one account, Bob with password
 * secret, and checks each stream of callbacks the connection feeds. Every callback writes into a
 * thread-safe buffer or collection. The test thread polls these through waitFor, because text,
 * MSDP, GMCP and connection events arrive out of step with the test. The first test walks a full
 * login, a move and a quit. The second checks that disconnecting fires exactly one event and that
 * the same object can connect again.
 */
package com.bravitix.client

import com.bravitix.stub.GameServerStub
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MudConnectionTest {
    private val server = GameServerStub(mapOf("Bob" to "secret"))
    /**
     * JUnit builds a new instance for each test, so every test starts its own server and gets its
     * port here.
     */
    private val port = server.start()
    private val text = StringBuffer()
    private val msdp = ConcurrentHashMap<String, String>()
    private val gmcp = CopyOnWriteArrayList<Pair<String, String>>()
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Runs posted work at once on the posting thread and ignores the delay, so the callbacks need
     * no Android looper.
     */
    private val direct = object : MainHandler {
        override fun post(runnable: () -> Unit): Boolean { runnable(); return true }
        override fun postDelayed(delayMs: Long, runnable: () -> Unit): Boolean { runnable(); return true }
    }
    private lateinit var conn: MudConnection

    /**
     * Each call builds a new MudConnection and assigns it to conn, so onDisconnected reads the
     * flag of the most recently built connection. Recording that flag inside the callback means
     * "disconnected:true" proves isDisconnected is already set when the callback runs. Only GMCP
     * messages whose third argument is above zero are kept.
     */
    private fun connection(port: Int) = MudConnection(
        "localhost", port, direct,
        onConnected = { events += "connected" },
        onDisconnected = { events += "disconnected:${conn.isDisconnected}" },
        onText = { text.append(it) },
        onMsdp = { msdp.putAll(it) },
        onGmcp = { pkg, json, at -> if (at > 0) gmcp += pkg to json },
    ).also { conn = it }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            // The check runs before the deadline test, so a condition met on the last pass still
            // passes; otherwise the poll fails after five seconds.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    @After fun tearDown() = server.stop()

    @Test fun logsInAndCarriesTextMsdpAndGmcpBothWays() {
        connection(port).apply { sendNaws(120, 40) }.connect() // a size given before the socket opens answers DO NAWS
        waitFor("name prompt") { "By what name do you wish to be known?" in text }
        val client = server.clients.single()
        waitFor("negotiation") { client.ttype == "BraviTix-2D-Android" && client.cols == 120 && client.rows == 40 }
        waitFor("REPORTABLE_VARIABLES") { msdp.containsKey("REPORTABLE_VARIABLES") }
        // Hands the server's own reportable list back as the request; the later waits on
        // CHARACTER_NAME and ROOM_VNUM depend on those variables being reported.
        conn.requestMsdpVariables(msdp.getValue("REPORTABLE_VARIABLES"))
        conn.send("Bob\r\n".toByteArray())
        waitFor("password prompt") { "Password:" in text }
        conn.send("secret\r\n".toByteArray())
        waitFor("login") { msdp["CHARACTER_NAME"] == "Bob" }
        assertEquals("3001", msdp["ROOM_VNUM"])
        waitFor("Room.Info") { gmcp.any { it.first == "Room.Info" && "\"vnum\":3001" in it.second } }
        waitFor("prompt") { text.endsWith("[Hp:100/100 Fat:100/100]> ") }
        conn.send("north\r\n".toByteArray())
        waitFor("move") { msdp["ROOM_VNUM"] == "3002" && "North Road" in text }
        conn.send("quit\r\n".toByteArray())
        waitFor("server close") { events == listOf("connected", "disconnected:true") }
    }

    @Test fun disconnectEndsOnceAndReconnectStartsAfresh() {
        connection(port).connect()
        waitFor("first negotiation") { server.clients.singleOrNull()?.ttype == "BraviTix-2D-Android" }
        conn.disconnect()
        assertTrue(conn.isDisconnected)
        // Sending after a disconnect must neither throw nor add an event, as the check for exactly
        // two events confirms.
        conn.send("look\r\n".toByteArray())
        waitFor("server sees the close") { server.clients.isEmpty() }
        assertEquals(listOf("connected", "disconnected:true"), events)
        conn.connect()
        waitFor("second negotiation") { server.clients.singleOrNull()?.ttype == "BraviTix-2D-Android" }
        // Stopping the server drops the live connection, giving the fourth event. The next connect
        // is refused and yields a lone "disconnected:true" with no "connected" before it.
        server.stop()
        waitFor("drop") { events.size == 4 }
        conn.connect()
        waitFor("refused") { events.size == 5 }
        assertEquals(listOf("connected", "disconnected:true", "connected", "disconnected:true", "disconnected:true"), events)
        connection(70000).connect()
        waitFor("a port out of range fails like a refused one") { events.size == 6 }
    }
}
