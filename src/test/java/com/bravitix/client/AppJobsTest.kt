/*
 * Runs real screens under Robolectric against a local GameServerStub that holds two accounts, then
 * checks side effects through Robolectric shadows: dialogs shown, activities and services started,
 * alarms scheduled and notifications posted. Each test starts the stub on a fresh port in up(),
 * and down() clears every session before stopping the server, so no session outlives its test.
 * Server traffic is asynchronous, so progress is awaited with waitUntil polls on session state or
 * screen text rather than asserted at once.
 */
package com.bravitix.client

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.bravitix.stub.GameServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs around the screens: quick connect, patch notes, notifications, background upkeep, recipes. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The stub accepts only these name/password pairs, and the tests log in with exactly these.
     */
    private val server = GameServerStub(mapOf("Bob" to "secret", "Ann" to "pw"))
    private var port = 0
    /**
     * A getter rather than a field, so each use reads the Application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun up() { port = server.start() }
    @After fun down() { SessionManager.clear(); server.stop() }

    @Test fun patchNotesShowOnceAndQuickConnectOpensAnAnonymousSession() {
        val first = Robolectric.buildActivity(CharacterSelectActivity::class.java).setup().get()
        // The first launch of CharacterSelectActivity shows the patch notes; after the shadow's
        // record is reset, a second launch must show no dialog.
        assertNotNull(ShadowDialog.getLatestDialog())
        ShadowDialog.reset()
        Robolectric.buildActivity(CharacterSelectActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())

        // Quick connect reads host and port from Prefs, so both point at the stub before the
        // click.
        Prefs.get().putString("game_host", "localhost"); Prefs.get().putInt("game_port", port)
        first.findViewById<View>(R.id.btn_quick_connect).performClick()
        assertTrue(SessionManager.getActiveSession()!!.charName.startsWith("Anonymous_"))
        assertEquals(GameActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        // The stub's name prompt shows that the anonymous session reached the server without
        // logging in.
        waitUntil("the game's greeting") { screenText(SessionManager.getActiveSession()!!).contains("By what name") }
    }

    @Test fun aTellNotifiesAndItsTapOpensThatSession() {
        val bob = SessionManager.createAndActivate("Bob", "secret", "localhost", port)!!
        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        val a = game.get()
        // Opening the game screen starts the background service and schedules an alarm, and both
        // are checked before login finishes.
        assertEquals(BackgroundConnectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        waitUntil("login") { bob.login.loggedIn }
        // A second session logs in so that its tell arrives at the first as a server line.
        val ann = SessionManager.createAndActivate("Ann", "pw", "localhost", port)!!
        waitUntil("second login") { ann.login.loggedIn }
        ann.send("tell Bob are you there\r\n")
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitUntil("tell notification") { nm.allNotifications.any { it.extras.getCharSequence("android.text")?.contains("are you there") == true } }
        val tap = nm.allNotifications.first { it.extras.getCharSequence("android.text")?.contains("are you there") == true }.contentIntent
        val intent = shadowOf(tap).savedIntent
        // Index 1 makes the second session active, so the notification's intent must bring the
        // screen back to the tell's receiver.
        SessionManager.switchTo(1)
        game.newIntent(intent)
        assertEquals(bob, a.activeSession)
        ann.connection.disconnect()
        // Dropping the second connection must also remove its status notification, whose title
        // starts with "Ann connected".
        waitUntil("Ann's status notification gone") { nm.allNotifications.none { it.extras.getCharSequence("android.title")?.startsWith("Ann connected") == true } }
    }

    @Test fun aRecipeAddsItsTrigger() {
        SessionManager.createAndActivate("Bob", "secret", "localhost", port)
        val a = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val eng = a.activeSession!!.scriptEngine
        TriggerRecipes.show(a, eng) {}
        val picker = ShadowDialog.getLatestDialog()
        // Depth-first search for the first clickable view that is not a Button, so a recipe row is
        // picked and the dialog's own buttons are skipped.
        fun firstClickable(v: View): View? = if (v.isClickable && v !is android.widget.Button) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstClickable(g.getChildAt(it)) } }
        firstClickable(picker.window!!.decorView)!!.performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The trigger is stored in a task posted to the main looper, which is drained before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        // The first recipe must leave exactly one trigger, so the picker and the confirm dialog
        // added nothing extra.
        assertEquals("\\bwarrior\\b arrives\\.", eng.data.triggers.single().pattern)
        // The blank recipe takes its pattern from a field.
        TriggerRecipes.show(a, eng) {}
        // The last clickable LinearLayout in the picker is taken as the blank recipe's row.
        views(ShadowDialog.getLatestDialog()).last { it.isClickable && it is android.widget.LinearLayout }.performClick()
        val editor = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The pattern is edited in its own dialog, opened from a button whose text starts with
        // "Pattern"; that dialog is confirmed before the editor.
        views(editor).first { (it as? android.widget.Button)?.text?.startsWith("Pattern") == true }.performClick()
        val field = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        editTexts(field).single().setText("^You are hungry")
        field.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        editor.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("^You are hungry", eng.data.triggers.last().pattern)
    }
}
