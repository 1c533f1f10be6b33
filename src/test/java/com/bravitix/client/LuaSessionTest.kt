/*
 * Checks that Lua plugins run on the Lua 5.4 adapter inside a live session. A plugin file defines
 * a trigger, whose send shows on screen, and an alias, which both sets a session variable and
 * sends. The file of a CMUD import is then loaded into the same plugin directory with
 * reloadLuaPlugins, and its alias works as well. A separate test runs a LuaEngine built directly
 * with no-op callbacks.
 */
package com.bravitix.client

import com.bravitix.client.lua54.Lua54EngineAdapter
import com.bravitix.stub.GameServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LuaSessionTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = GameServerStub(mapOf("Bob" to "secret"))
    private var port = 0

    @Before fun up() { port = server.start() }
    @After fun down() { SessionManager.clear(); server.stop() }

    @Test fun luaPluginsAndTheCmudImportRunOnLua54() {
        val dir = tmp.newFolder("plugins")
        File(dir, "p.lua").writeText("""
            mud.trigger("Town Square", function() mud.send("say lua saw the square") end)
            mud.alias("hello", function() mud.vars.greeted = "yes"; mud.send("say hi from lua") end)
        """.trimIndent())
        val s = SessionManager.createAndActivate("Bob", "secret", "localhost", port)!!
        // The plugin directory is set before loadScripts, which reads the scripts.
        s.pluginDir = dir
        s.loadScripts()
        assertTrue(s.luaEngine is Lua54EngineAdapter)
        waitUntil("Lua trigger") { screenText(s).contains("You say, 'lua saw the square'") }
        // The Lua alias returns an empty list, so expandAlias returns an empty list and nothing is
        // sent from it; its send and the variable it sets are checked next.
        assertEquals(emptyList<String>(), s.scriptEngine.expandAlias("hello"))
        assertEquals("yes", s.sessionVars["greeted"])
        waitUntil("Lua alias") { screenText(s).contains("You say, 'hi from lua'") }

        // Writes Tiny_cmud.lua into the plugin directory, and the reload picks it up.
        CmudImporter.importPkg(makeCmudPkg(tmp.root), dir, "test.pkg")
        s.reloadLuaPlugins(dir)
        // "hi there" matches the imported alias, and "say hello %1" with %1 = "there" sends "say
        // hello there".
        assertEquals(emptyList<String>(), s.scriptEngine.expandAlias("hi there"))
        waitUntil("CMUD alias") { screenText(s).contains("You say, 'hello there'") }
    }

    @Test fun luajRefusesAZeroTickWithoutAbortingTheScript() {
        val e = LuaEngine({}, {}, emptyMap(), mutableMapOf(), java.util.concurrent.Executors.newSingleThreadScheduledExecutor(), NoopMainHandler)
        // runFile must return null for a script that calls mud.tick with 0.
        assertNull(e.runFile("mud.tick(0, function() end)", "t.lua"))
    }
}
