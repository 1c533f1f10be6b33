/*
 * Checks the trigger wizard against GameServerStub with two logged-in sessions, so that one
 * player's speech reaches the other's recent lines. The test walks the wizard's steps, saves the
 * trigger, proves it fires only once, and then reopens it by id to check each step shows what was
 * saved.
 */
package com.bravitix.client

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.bravitix.stub.GameServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TriggerWizardActivityTest {
    /**
     * Two accounts, so one can speak and the other can see the line.
     */
    private val server = GameServerStub(mapOf("Bob" to "secret", "Ann" to "pw"))

    @After fun down() { SessionManager.clear(); server.stop() }

    /**
     * Idling after the click lets the next step be built before anything reads it.
     */
    private fun TriggerWizardActivity.next() {
        findViewById<View>(R.id.wizard_btn_next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** The view of the current step whose text starts with [text]; rows are searched too. */
    private fun TriggerWizardActivity.child(text: String): View =
        findViewById<LinearLayout>(R.id.wizard_content).children.flatMap { (it as? LinearLayout)?.children ?: sequenceOf(it) }
            .first { (it as? TextView)?.text?.startsWith(text) == true }
    private fun TriggerWizardActivity.stepTitle() = findViewById<TextView>(R.id.wizard_step_title).text.toString()
    /**
     * Clicks the list item at index i in the newest alert dialog.
     */
    private fun pickItem(i: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)

    @Test fun aWizardTriggerFromARecentLineFiresOnceAndReopensWithItsState() {
        val port = server.start()
        val bob = SessionManager.createAndActivate("Bob", "secret", "localhost", port)!!
        val ann = SessionManager.createAndActivate("Ann", "pw", "localhost", port)!!
        // The trigger is read later from Bob's store, so Bob's session is expected to be the
        // active one once switchTo(0) runs.
        SessionManager.switchTo(0)
        waitUntil("login") { bob.login.loggedIn && ann.login.loggedIn }
        ann.send("say ping\r\n")
        // recentTerminalLines is read under its own lock because the socket thread fills it.
        waitUntil("recent line") { synchronized(bob.recentTerminalLines) { "Ann says, 'ping'" in bob.recentTerminalLines } }

        val a = Robolectric.buildActivity(TriggerWizardActivity::class.java).setup().get()
        // Next with no example line only shows a toast and stays on step 1.
        a.next()
        assertEquals("Type an example line or pick a recent one first.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.stepTitle().startsWith("Step 1"))
        a.child("Ann says, 'ping'").performClick()
        a.next()
        // Tapping a word of the example lets it be generalised. List item 2 turns the speaker into
        // a capture.
        a.child("Ann").performClick()
        pickItem(2) // Any player
        a.next()
        a.child("Add action").performClick()
        pickItem(0) // Send command
        val d = ShadowAlertDialog.getLatestAlertDialog()
        editTexts(d).single().setText("say pong %1")
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        a.next()
        a.findViewById<CheckBox>(0x70000003).isChecked = true // one-shot
        // The preview shows that the example line matches and that %1 captures the speaker.
        assertEquals("Matches\n%1 = Ann", a.findViewById<TextView>(0x70000005).text.toString())
        a.next()
        assertTrue(a.isFinishing)

        val saved = ScriptStore.load("Bob", bob.persistenceKeySuffix()).triggers.single()
        // Once the \Q and \E quoting is removed, the pattern is anchored at the start, with (\w+)
        // capturing the speaker.
        assertEquals("^(\\w+) says, 'ping'", saved.pattern.replace("\\Q", "").replace("\\E", ""))
        fun pongs() = Regex("You say, 'pong Ann'").findAll(screenText(bob)).count()
        ann.send("say ping\r\n")
        waitUntil("trigger fired") { pongs() == 1 }
        // This second ping must not fire the trigger, because it was saved as one-shot.
        ann.send("say ping\r\n")
        Thread.sleep(300)
        // The server answers in order, so once "done" appears any reply to the second ping would
        // already be on screen.
        bob.send("say done\r\n")
        waitUntil("done") { screenText(bob).contains("You say, 'done'") }
        assertEquals(1, pongs())

        // Opening the wizard with the saved trigger's id fills each step back in from that
        // trigger.
        val intent = TriggerWizardActivity.newIntent(RuntimeEnvironment.getApplication(), saved.id)
        val b = Robolectric.buildActivity(TriggerWizardActivity::class.java, intent).setup().get()
        assertEquals("Ann says, 'ping'", b.findViewById<EditText>(0x70000001).text.toString())
        b.next()
        b.child("Ann  →  Any player")
        b.next()
        b.child("Send command: say pong %1")
        b.next()
        assertTrue(b.findViewById<CheckBox>(0x70000003).isChecked)
        assertEquals(saved.name, b.findViewById<EditText>(0x70000002).text.toString())
    }
}
