/*
 * Exercises the tools dialog end to end against GameServerStub. Each test logs a profile in
 * through SessionManager and a real GameActivity, opens the dialog on a tab, and fills in forms,
 * pickers and toggles through Robolectric shadows. Effects are checked in the session's screen
 * text, the script engine and ScriptStore. The stub is started before every test; afterwards debug
 * tracing is switched off, sessions are cleared and the stub is stopped, so each test starts with
 * no sessions.
 */
package com.bravitix.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.DragEvent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import com.bravitix.stub.GameServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ToolsDialogTest {
    /**
     * Holds the export file and the CMUD package; JUnit deletes it after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val server = GameServerStub(mapOf("Bob" to "secret", "Ann" to "pw"))
    private var port = 0

    /**
     * Port 0 is never passed, so the stub picks its own port and each test reads it back.
     */
    @Before fun up() { port = server.start() }
    /**
     * ScriptDebug.enabled is shared across tests, so the console switch turned on in one test must
     * be reset here.
     */
    @After fun down() { ScriptDebug.enabled = false; SessionManager.clear(); server.stop() }

    /**
     * The session's socket works on its own thread, so the test waits until login has set loggedIn
     * before using the activity.
     */
    private fun game(name: String, password: String): GameActivity {
        SessionManager.createAndActivate(name, password, "localhost", port)
        val a = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        waitUntil("login") { a.activeSession!!.login.loggedIn }
        return a
    }

    /**
     * Forms, consoles and confirmations open on top of the tools dialog, so each step acts on the
     * newest dialog.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Buttons are found by their label anywhere in the window's view tree. first throws if no
     * button matches.
     */
    private fun button(d: AlertDialog, text: String) = views(d).filterIsInstance<Button>().first { it.text == text }

    private fun tools(a: GameActivity, tab: Int): AlertDialog {
        a.findViewById<View>(R.id.btn_tools).performClick()
        return latest().also { it.findViewById<View>(tab)!!.performClick() }
    }

    /** "+ Add" on the tab, the form's texts in order, then Save. */
    private fun add(d: AlertDialog, vararg texts: String, beforeSave: (AlertDialog) -> Unit = {}) {
        d.findViewById<View>(R.id.btn_add)!!.performClick()
        val form = latest()
        // zip pairs the form's text fields with texts in order and stops at the shorter of the
        // two.
        editTexts(form).zip(texts).forEach { (e, t) -> e.setText(t) }
        beforeSave(form)
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun type(a: GameActivity, text: String) {
        a.findViewById<EditText>(R.id.et_command).setText(text)
        a.findViewById<View>(R.id.btn_send).performClick()
    }

    /** Answers the picker or editor the dialog started last. */
    private fun answer(a: GameActivity, result: Intent) {
        // Takes the intent the dialog started for a result and returns RESULT_OK with the given
        // data. Idling then runs the result handler.
        val started = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result)
        idle()
    }

    @Test fun aliasTriggerAndTimerAddedThereRunAndTheDebugConsoleTracesThem() {
        val a = game("Bob", "secret")
        val s = a.activeSession!!
        val d = tools(a, R.id.tab_aliases)
        // The debug console is opened, and its switch turned on, before the alias exists, so the
        // alias firing is traced.
        d.findViewById<View>(R.id.btn_debug)!!.performClick()
        val console = latest()
        views(console).filterIsInstance<Switch>().single().isChecked = true
        // Name, alias and commands. $1 takes the first word after "greet", so "greet all" says
        // "hello all".
        add(d, "Greet", "greet", "say hello \$1")
        type(a, "greet all")
        waitUntil("alias") { screenText(s).contains("You say, 'hello all'") }
        val traced = { views(console).filterIsInstance<TextView>().any { it.text.contains("ALIAS alias 'greet' fired") } }
        waitUntil("trace row", cond = traced)
        button(console, "Clear").performClick()
        idle()
        assertFalse(traced())
        console.dismiss()

        d.findViewById<View>(R.id.tab_triggers)!!.performClick()
        // The trigger's commands come back from the script editor instead of being typed into the
        // form.
        add(d, "road", "North Road") {
            button(it, "Open in editor").performClick()
            answer(a, Intent().putExtra(ScriptEditorActivity.RESULT_CONTENT, "say on the road"))
        }
        type(a, "north")
        waitUntil("trigger") { screenText(s).contains("You say, 'on the road'") }

        d.findViewById<View>(R.id.tab_timers)!!.performClick()
        add(d, "tick", "1", "say tick")
        // Starting the timer flips the row's button label to Stop, and with a 1 s interval the
        // command soon reaches the server.
        row(d.findViewById(R.id.rv_tools)!!, 1).findViewById<View>(R.id.btn_startstop).performClick()
        assertEquals("Stop", row(d.findViewById(R.id.rv_tools)!!, 1).findViewById<Button>(R.id.btn_startstop).text)
        waitUntil("timer") { screenText(s).contains("You say, 'tick'") }

        // The store keeps all three kinds, read here in the order aliases, triggers, timers.
        val stored = ScriptStore.load("Bob", s.persistenceKeySuffix())
        assertEquals(listOf("say hello \$1", "say on the road", "say tick"),
            stored.aliases.map { it.commands } + stored.triggers.map { it.commands } + stored.timers.map { it.commands })
    }

    @Test fun anExportImportedIntoAnotherProfileGivesTheSameScripts() {
        val bob = game("Bob", "secret")
        val scripts = bob.activeSession!!.scriptEngine.data
        scripts.aliases += Alias(name = "k", alias = "k", commands = "kill \$1", enabled = true, folder = "Fight")
        scripts.triggers += Trigger(name = "t", pattern = "hungry", commands = "eat", enabled = false, caseSensitive = true)
        scripts.timers += Timer(name = "w", intervalSec = 30, type = "once", commands = "save")
        scripts.variables += Variable(name = "target", value = "orc")
        // The variable is added to the data directly, so it is pushed to the engine before export.
        bob.activeSession!!.syncVarsToEngine()
        val d = tools(bob, R.id.tab_aliases)
        d.findViewById<View>(R.id.btn_export)!!.performClick()
        val file = tmp.newFile("export.json")
        answer(bob, Intent().setData(Uri.fromFile(file)))
        assertEquals("Scripts exported.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        d.dismiss()

        val ann = game("Ann", "pw")
        tools(ann, R.id.tab_aliases).findViewById<View>(R.id.btn_import)!!.performClick()
        answer(ann, Intent().setData(Uri.fromFile(file)))
        // Importing asks for confirmation, and nothing is applied until the positive button is
        // pressed.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val suffix = ann.activeSession!!.persistenceKeySuffix()
        val imported = ScriptStore.load("Ann", suffix)
        // Both profiles use the same server, and Bob's store is read with the suffix of Ann's
        // session.
        assertEquals(ScriptStore.load("Bob", suffix), imported)
        assertEquals(1, imported.aliases.size)
        assertEquals(imported, ann.activeSession!!.scriptEngine.data)
        assertEquals("orc", ann.activeSession!!.sessionVars["target"])
    }

    @Test fun pluginsTabLoadsAndTurnsOffATinTinPluginAndImportsACmudPackage() {
        val a = game("Bob", "secret")
        val s = a.activeSession!!
        // A plain text file in the plugin folder is loaded on Reload under its name without the
        // extension.
        File(s.pluginDir, "greet.tt").writeText("#alias {hey} {say hey there}")
        val d = tools(a, R.id.tab_plugins)
        button(d, "Reload").performClick()
        assertEquals(listOf("greet"), s.scriptEngine.plugins.map { it.name })
        type(a, "hey")
        waitUntil("plugin alias") { screenText(s).contains("You say, 'hey there'") }
        views(d).filterIsInstance<Switch>().single().isChecked = false
        // Turning the plugin off renames its file with a .off suffix and unloads it from the
        // engine.
        assertTrue(File(s.pluginDir, "greet.tt.off").exists())
        assertTrue(s.scriptEngine.plugins.isEmpty())

        makeCmudPkg(tmp.root)
        button(d, "Import CMUD .pkg").performClick()
        answer(a, Intent().setData(Uri.fromFile(File(tmp.root, "test.pkg"))))
        // The package becomes one Lua plugin file, and the summary dialog reports what the import
        // found.
        assertEquals(listOf("Tiny_cmud.lua"), s.luaPlugins.map { it.fileName })
        assertTrue(File(s.pluginDir, "Tiny_cmud.lua").exists())
        val shown = latest().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(shown, shown.startsWith("4 entities, 1 flagged, 0 errors."))
    }

    @Test fun draggingAScriptOverTheRowsNearTheListsBottomEdgeScrollsIt() {
        val a = game("Bob", "secret")
        // 30 aliases make the list taller than its scroll view, so there is room to scroll.
        repeat(30) { a.activeSession!!.scriptEngine.data.aliases += Alias(name = "a$it", alias = "a$it", commands = "look", enabled = true) }
        val d = tools(a, R.id.tab_aliases)
        idle()
        val scroll = d.findViewById<NestedScrollView>(R.id.tools_scroll)!!
        val adapter = d.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_tools)!!.adapter
        // Drag is an inner class, so its constructor takes the adapter first, then the string.
        val drag = Class.forName("com.bravitix.client.ScriptFolderAdapter\$Drag").declaredConstructors.single().apply { isAccessible = true }.newInstance(adapter, "x")
        val top = IntArray(2).also { scroll.getLocationInWindow(it) }[1]
        // The location is given in window coordinates, 5 px above the scroll view's bottom edge.
        for ((action, y) in listOf(DragEvent.ACTION_DRAG_STARTED to 0f, DragEvent.ACTION_DRAG_LOCATION to top + scroll.height - 5f))
            d.window!!.decorView.dispatchDragEvent(DragEvent.obtain(action, 60f, y, 0f, 0f, 0, drag, null, null, null, null, false))
        assertTrue(scroll.scrollY > 0)
    }
}
