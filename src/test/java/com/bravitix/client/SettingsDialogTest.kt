/*
 * Runs GameActivity for a session that SessionManager creates for Bob against a GameServerStub,
 * then drives the settings dialog. Clicking btn_settings opens it, a tab view is clicked, and
 * controls are found by tag. Results are checked in the game itself: in what reaches the screen or
 * the server, in Th.theme, and in what FeatureStore and AppThemeStore load later. Each test gets a
 * fresh server port in the before step. The after step clears SessionManager before stopping the
 * server.
 */
package com.bravitix.client

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravitix.stub.GameServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    private val server = GameServerStub(mapOf("Bob" to "secret"))
    private var port = 0

    @Before fun up() { port = server.start() }
    @After fun down() { SessionManager.clear(); server.stop() }

    private fun open(): ActivityController<GameActivity> {
        SessionManager.createAndActivate("Bob", "secret", "localhost", port)
        return Robolectric.buildActivity(GameActivity::class.java).setup()
    }

    private fun settings(a: GameActivity, tab: Int): AlertDialog {
        a.findViewById<View>(R.id.btn_settings).performClick()
        // The latest dialog is the one just opened; clicking its tab shows that tab's controls
        // before they are looked up.
        return (ShadowDialog.getLatestDialog() as AlertDialog).also { it.findViewById<View>(tab)!!.performClick() }
    }

    private fun type(a: GameActivity, text: String) {
        a.findViewById<EditText>(R.id.et_command).setText(text)
        a.findViewById<View>(R.id.btn_send).performClick()
    }

    /**
     * Searches the dialog window's whole view tree; asking for View? lets a test check that a tag
     * is absent.
     */
    private fun <T : View?> AlertDialog.tagged(tag: String): T = window!!.decorView.findViewWithTag(tag)

    @Test fun aJoystickPointSetInSettingsSendsItsCommandWhenTheWheelIsTapped() {
        val a = open().get()
        val bob = a.activeSession!!
        waitUntil("login") { bob.login.loggedIn }
        val d = settings(a, R.id.tab_joystick)
        d.tagged<CheckBox>("joystick_enabled").performClick()
        d.tagged<EditText>("joystick_command_1").setText("north")
        d.dismiss()
        val wheel = a.joystickLeft
        assertEquals(View.VISIBLE, wheel.visibility)
        val x = wheel.centerX
        // Touches straight above the centre at the wheel's scaled radius, the spot this test binds
        // to joystick_command_1. A down followed by an up 50 ms later makes a tap.
        val y = wheel.centerY - wheel.wheelRadius * wheel.sizeMultiplier
        wheel.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, x, y, 0))
        waitUntil("the point's command answered") { screenText(bob).contains("North Road") }
    }

    @Test fun aThemeChosenForTheCharacterChangesThAndSurvivesARestart() {
        val game = open()
        val d = settings(game.get(), R.id.tab_profile)
        d.tagged<View>("theme_cyberpunk").performClick()
        // Each theme click is read back from Th.theme at once.
        assertEquals(AppThemes.CYBERPUNK, Th.theme)
        d.tagged<CheckBox>("theme_per_character").performClick()
        d.tagged<View>("theme_matrix").performClick()
        assertEquals(AppThemes.MATRIX, Th.theme)

        // Once the activity is destroyed and sessions are cleared, AppThemeStore.load() with no
        // session gives MATRIX, while opening Bob's session again brings back CYBERPUNK.
        game.pause().stop().destroy()
        SessionManager.clear()
        AppThemeStore.load()
        assertEquals(AppThemes.MATRIX, Th.theme)
        open()
        assertEquals(AppThemes.CYBERPUNK, Th.theme)
    }

    @Test fun aSavedCustomThemeAppearsInTheList() {
        val d = settings(open().get(), R.id.tab_profile)
        d.tagged<View>("theme_new").performClick()
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        editor.tagged<EditText>("theme_name").setText("Dusk")
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs posted main-looper work so the list shows the saved theme before it is searched for
        // the tag "theme_custom:" plus the theme's name.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(d.tagged<View?>("theme_custom:Dusk"))
        assertEquals("custom:Dusk", Th.theme.id)
    }

    @Test fun autoWishSendsTheWishAfterABackgroundTripUntilItsFeatureIsOffAndFeaturesAreSavedPerProfile() {
        val game = open()
        val a = game.get()
        val bob = a.activeSession!!
        waitUntil("login") { bob.login.loggedIn }
        val d = settings(a, R.id.tab_features)
        assertEquals(null, d.tagged<View?>("feature_VITALS")) // a toggle that nothing here reads is not offered
        d.tagged<View>("wish_POWER").performClick()
        d.tagged<CheckBox>("feature_DPS_TRACKER").performClick()
        d.dismiss()
        a.findViewById<View>(R.id.btn_world).performClick()
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        // With DPS_TRACKER off, the world menu offers no "Damage meter" item.
        assertFalse((0 until menu.count).any { menu.getItem(it) == "Damage meter" })
        game.pause().stop().start().resume() // the visual world was never opened: the helpers stay here
        type(a, "get dragonballs")
        waitUntil("the wish granted") { screenText(bob).contains("The dragon grants your wish: power.") }
        // The saved set is per profile: Bob's lacks DPS_TRACKER, while Ann, with nothing saved,
        // gets the default of every feature.
        assertFalse(GameFeature.DPS_TRACKER in FeatureStore.load("Bob", "localhost", port))
        assertTrue(GameFeature.DPS_TRACKER in FeatureStore.load("Ann", "localhost", port))

        settings(a, R.id.tab_features).tagged<CheckBox>("feature_DRAGONBALL_AUTO_WISH").performClick()
        type(a, "get dragonballs")
        // Two gathers give three pieces when the screen is split on the gather line. The sleep and
        // idle let any late wish show before the check that only the first wish appeared, one
        // occurrence and so two pieces.
        waitUntil("gathered again") { screenText(bob).split("You gather the seven dragonballs.").size == 3 }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, screenText(bob).split("grants your wish").size)
    }

    @Test fun theWaitWidgetShowsActiveWaitsFromTheMinimumSetInSettings() {
        val a = open().get()
        val widget = a.findViewById<View>(R.id.wait_widget)
        type(a, "#wait 30")
        waitUntil("the wait shown") { widget.visibility == View.VISIBLE }
        // A minimum of 40 seconds hides both the 30-second and the 20-second waits, so the widget
        // goes away.
        settings(a, R.id.tab_features).tagged<SeekBar>("wait_min_seconds").progress = 40
        type(a, "#wait 20")
        waitUntil("short waits hidden") { widget.visibility == View.GONE }
    }

    @Test fun theDiagnosticLogIsSwitchedShownAndCleared() {
        val d = settings(open().get(), R.id.tab_features)
        // The first click leaves logging off, so the box starts checked; only the line logged
        // after the second click may appear in the viewer.
        d.tagged<CheckBox>("diagnostics").performClick()
        DiagnosticLogger.log("Test", "while off")
        d.tagged<CheckBox>("diagnostics").performClick()
        DiagnosticLogger.log("Test", "while on")
        d.tagged<View>("diagnostic_view").performClick()
        val viewer = ShadowDialog.getLatestDialog() as AlertDialog
        val text = viewer.tagged<TextView>("diagnostic_text").text.toString()
        assertTrue(text.contains("while on") && !text.contains("while off"))
        // The neutral button clears the log, after which getLogContents reports its empty
        // placeholder text.
        viewer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("(no logs yet)", DiagnosticLogger.getLogContents())
    }
}
