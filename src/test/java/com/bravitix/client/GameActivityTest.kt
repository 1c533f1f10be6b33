/*
 * End-to-end Robolectric tests of GameActivity against a GameServerStub. Each test starts the
 * stub, uses the port that start() returns, and clears SessionManager afterwards. The tests cover
 * opening a character from the list, sending commands, alias expansion, input history, switching
 * sessions from the drawer, restoring saved sessions on the next start, sizing the terminal to the
 * view and the font, and answering a password prompt from a dialog. SessionManager keeps its
 * sessions outside any one activity, so the activities built here share them. The network work
 * happens off the test thread, so every check of a server answer goes through waitUntil.
 */
package com.bravitix.client

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bravitix.stub.GameServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    /**
     * Maps each account name to its password; the tests log in as Bob and Ann.
     */
    private val server = GameServerStub(mapOf("Bob" to "secret", "Ann" to "pw"))
    private var port = 0

    @Before fun up() { port = server.start() }
    /**
     * Clearing SessionManager keeps sessions from one test out of the next.
     */
    @After fun down() { SessionManager.clear(); server.stop() }

    private fun type(a: GameActivity, text: String) {
        a.findViewById<EditText>(R.id.et_command).setText(text)
        a.findViewById<View>(R.id.btn_send).performClick()
    }

    @Test fun playOpensTheGameScreenWhereCommandsAliasesHistoryAndSessionsWork() {
        // Bob is saved with this test's port, so the Play button connects to this stub.
        CharacterStore.save(RuntimeEnvironment.getApplication(), listOf(Character("Bob", "secret", "localhost", port)))
        val launcher = Robolectric.buildActivity(CharacterSelectActivity::class.java).setup().get()
        row(launcher.findViewById(R.id.rv_characters), 0).findViewById<View>(R.id.btn_play).performClick()
        // The intent started by the Play click is the one used to build GameActivity.
        val intent = shadowOf(launcher).nextStartedActivity
        val a = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        val bob = a.activeSession!!
        waitUntil("login") { bob.login.loggedIn }
        assertEquals("Connected", a.findViewById<TextView>(R.id.tv_status).text.toString())

        type(a, "north")
        waitUntil("answer in the terminal") { screenText(bob).contains("North Road") }
        // The alias is added straight into the live script data, so the next typed line uses it;
        // "back home" turns into "south" and "say back at home", with $1 = "home".
        bob.scriptEngine.data.aliases += Alias(name = "back", alias = "back", commands = "south;say back at $1", enabled = true)
        type(a, "back home")
        waitUntil("alias expanded") { screenText(bob).contains("You say, 'back at home'") }
        // History up puts the last sent line back into the input field.
        a.findViewById<View>(R.id.btn_history_up).performClick()
        assertEquals("back home", a.findViewById<EditText>(R.id.et_command).text.toString())

        val ann = SessionManager.createAndActivate("Ann", "pw", "localhost", port)!!
        // switchTo(0) makes Bob active again, so the drawer tap below is what makes Ann the active
        // session.
        SessionManager.switchTo(0)
        a.findViewById<View>(R.id.btn_drawer).performClick()
        val drawer = ShadowDialog.getLatestDialog() as AlertDialog
        // Row 1 of the drawer list is Ann, the second session.
        row(drawer.findViewById<RecyclerView>(R.id.rv_sessions)!!, 1).performClick()
        assertEquals(ann, a.activeSession)
        waitUntil("second session's text") { screenText(ann).contains("Welcome, Ann.") }

        // Stopping the stub drops the connection, and the status line then shows the reconnect
        // countdown.
        server.stop()
        waitUntil("countdown") { a.findViewById<TextView>(R.id.tv_status).text.startsWith("Reconnecting in") }
    }

    @Test fun openSessionsAreRestoredAtTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        // The session with an empty name is left out when saving, so only Bob and Ann come back.
        SessionManager.createAndActivate("", "", "localhost", port) // anonymous: not saved
        SessionManager.createAndActivate("Bob", "secret", "localhost", port)
        SessionManager.createAndActivate("Ann", "pw", "localhost", port)
        // Index 1 is Bob among the three sessions; Bob is still the active one after the restore
        // drops the anonymous session.
        SessionManager.switchTo(1)
        SessionPersistenceStore.save(app, SessionManager.getSessions(), SessionManager.activeIndex)
        SessionManager.clear()
        val launcher = Robolectric.buildActivity(CharacterSelectActivity::class.java).setup().get()
        assertEquals(listOf("Bob", "Ann"), SessionManager.getSessions().map { it.charName })
        assertEquals("Bob", SessionManager.getActiveSession()!!.charName)
        // With restored sessions, the launcher goes on to GameActivity.
        assertEquals(GameActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics: the columns follow the font size
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    @Test fun aSessionShownFromTheDrawerWhileScrolledBackFitsTheViewAsksItsWaitingLoginAndWrapsNotes() {
        SessionManager.createAndActivate("Ann", "pw", "localhost", port)
        val a = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        waitUntil("Ann's login") { a.activeSession!!.login.loggedIn }
        val cols = a.activeSession!!.emulator.mColumns
        // Forty notes give the terminal enough lines to scroll back 10.
        type(a, (1..40).joinToString(";") { "#note n$it" })
        waitUntil("notes") { screenText(a.activeSession!!).contains("n40") }
        val terminal = a.findViewById<TerminalView>(R.id.tv_terminal).apply { scrollbackOffset = 10 }
        // Opening and closing the visual panel once is what ties the visual world to the shown
        // session, which is checked after the switch.
        a.panels.showVisual(true); a.panels.showVisual(false)
        // With an empty password, Bob stops at the server's password prompt.
        val bob = SessionManager.createAndActivate("Bob", "", "localhost", port)!!
        waitUntil("Bob waits at the password prompt") { bob.login.prompt != null }
        a.findViewById<View>(R.id.btn_drawer).performClick()
        row((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<RecyclerView>(R.id.rv_sessions)!!, 1).performClick()
        // The session shown from the drawer takes the view's column count, and the scrollback
        // offset returns to 0.
        assertEquals(listOf(cols, 0), listOf(bob.emulator.mColumns, terminal.scrollbackOffset))
        assertEquals(bob, a.visualWorld.session) // once opened, the visual world follows the shown session
        val client = server.clients.first { it.name == "Bob" }
        // The stub records the window size each client reports; it must match Bob's emulator.
        waitUntil("NAWS of the view") { client.cols == cols && client.rows == bob.emulator.mRows }
        assertEquals("Password:", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())

        a.findViewById<View>(R.id.btn_font_up).performClick()
        // A larger font leaves fewer columns on the same screen.
        assertTrue(bob.emulator.mColumns < cols)
        waitUntil("NAWS after A+") { client.cols == bob.emulator.mColumns }
        // Thirty words are more than one of the narrower rows holds, so the note must wrap; the
        // check waits for the last word.
        type(a, "#note " + (1..30).joinToString(" ") { "w$it" })
        waitUntil("the whole note") { screenText(bob).contains("w30") }
    }

    @Test fun theLoginDialogAnswersThePromptAndTheAcceptedPasswordIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        // Bob is stored with an empty password; after the dialog answers, the store must hold
        // "secret".
        CharacterStore.save(app, listOf(Character("Bob", "", "localhost", port)))
        SessionManager.createAndActivate("Bob", "", "localhost", port)
        val a = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        waitUntil("password dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        editTexts(d).single().setText("secret")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("login") { a.activeSession!!.login.loggedIn }
        waitUntil("password saved") { CharacterStore.load(app).single().password == "secret" }
    }
}
