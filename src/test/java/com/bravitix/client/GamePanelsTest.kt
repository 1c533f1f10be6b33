/*
 * Robolectric tests of the game screen's panels, driven by a GameServerStub. Before each test, Bob
 * logs in and the room number in the GMCP Room.Info message reaches 3001. Moves are checked by
 * that number: 3002 after north, 3003 after east. The World menu is opened by entry index. The
 * tests use entry 0 for the map, 1 for the visual world, 2 for the travel dashboard, 3 for the
 * damage meter and 4 for the session tracker. Panel contents are reached by child position, so
 * these tests depend on the panels' view order. The artwork test also starts an ArtworkServerStub
 * and drives ArtworkPackStore directly.
 */
package com.bravitix.client

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravitix.stub.ArtworkServerStub
import com.bravitix.stub.GameServerStub
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GamePanelsTest {
    private val server = GameServerStub(mapOf("Bob" to "secret"))
    private lateinit var screen: ActivityController<GameActivity>
    private lateinit var a: GameActivity
    private lateinit var bob: GameSession

    @Before fun up() {
        val port = server.start()
        bob = SessionManager.createAndActivate("Bob", "secret", "localhost", port)!!
        screen = Robolectric.buildActivity(GameActivity::class.java).setup()
        a = screen.get()
        // Waiting for room 3001 as well as login makes every test start in the same room.
        waitUntil("login") { bob.login.loggedIn && vnum() == 3001 }
    }

    @After fun down() { SessionManager.clear(); server.stop() }

    /**
     * Before any Room.Info message arrives, "{}" makes optInt return 0, so the waits on a room
     * number keep polling.
     */
    private fun vnum() = JSONObject(bob.visualMessages["Room.Info"] ?: "{}").optInt("vnum")

    private fun type(text: String) {
        a.findViewById<EditText>(R.id.et_command).setText(text)
        a.findViewById<View>(R.id.btn_send).performClick()
    }

    /** Picks an entry of the World menu. */
    private fun world(item: Int) {
        a.findViewById<View>(R.id.btn_world).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0L)
        // Runs the UI work posted by the menu choice before the caller looks for the panel.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Joins all texts in depth-first order with newlines, so a contains check finds text anywhere
     * in a nested layout.
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) }
        else -> ""
    }

    @Test fun roomGmcpDrawsTheNativeMapListsWhatIsHereAndATapOnATileWalksThere() {
        // The room's items are waited for first, so the here-list below has them.
        waitUntil("room items") { bob.visualMessages["Room.Items"] != null }
        world(0)
        val panel = a.panels.nativeWorld
        waitUntil("map title") { texts(panel).contains("Starter Town · Town Square") }
        // The first child of the panel's child 1 holds the action buttons; Fit is found by its
        // text, and the button at index 0 opens the list of what is here.
        val actions = ((panel.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup)
        (0 until actions.childCount).map { actions.getChildAt(it) as Button }.first { it.text == "Fit" }.performClick()
        (actions.getChildAt(0) as Button).performClick()
        // This list comes from a framework AlertDialog, not the appcompat one.
        val here = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.adapter
        assertEquals(listOf("a training dummy", "a stone fountain"), (0 until here.count).map { here.getItem(it) })
        val map = panel.getChildAt(2)
        // Lets 20 ms of posted work run so that the map has a size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertTrue("map laid out", map.width > 0 && map.height > 0)
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        // The player's tile is centred; the next tile east (Market Street) is one tile to the right.
        val tile = minOf(map.width, map.height) / 3f
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point and time make a tap on the tile east of the player.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.width / 2f + tile, map.height / 2f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.width / 2f + tile, map.height / 2f, 0))
        waitUntil("walked east") { vnum() == 3003 && texts(panel).contains("Market Street") }
    }

    /** Starts recording "North run" from the dashboard and walks north. */
    private fun recordNorthRun(body: LinearLayout) {
        ((body.getChildAt(1) as ViewGroup).getChildAt(1) as Button).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        editTexts(ask).let { it[0].setText("North run"); it[1].setText("nrun") }
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick()
        // Runs the posted start of the recording before the walk north.
        shadowOf(Looper.getMainLooper()).idle()
        type("north")
        waitUntil("moved north") { vnum() == 3002 }
    }

    @Test fun travelAliasRecordedFromTypedCommandsFiresAgainFromTheDashboard() {
        world(2)
        val body = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.td_body)
        recordNorthRun(body)
        // Advances the main looper 600 ms so that the recording strip shows the captured command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val stop = a.window.decorView.findViewWithTag<Button>("recording_stop")
        // The stop button's parent holds the count and the last captured command.
        assertTrue(texts(stop.parent as View).contains("1 captured · last: north"))
        stop.performClick()
        // Recording has stopped, so this walk back is not captured, and replaying the alias takes
        // Bob north only.
        type("south")
        waitUntil("back south") { vnum() == 3001 }

        world(2)
        // The first child of the body's first child holds the pinned tiles, so the new alias sits
        // in the first tile.
        val tiles = (ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.td_body).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        (tiles.getChildAt(0) as Button).also { assertEquals("North run", it.text.toString()) }.performClick()
        waitUntil("alias walked north again") { vnum() == 3002 }
    }

    @Test fun damageLinesShowInTheMeterAndGainsInTheSessionTracker() {
        repeat(3) { type("attack") }
        waitUntil("dummy down") { screenText(bob).contains("You gain 250 experience points.") }
        world(3)
        val meter = ShadowDialog.getLatestDialog() as AlertDialog
        val shown = texts(meter.window!!.decorView)
        // Three attacks give the expected totals: 3,000 dealt in 3 punch hits, and 130 taken in 2
        // hits.
        assertTrue(shown, shown.contains("Dealt 3,000 in 3 hits · Taken 130 in 2 hits") && shown.contains("punch: 3 × 3,000"))
        // The neutral button clears the meter.
        meter.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(texts(meter.window!!.decorView).contains("No fight yet"))
        meter.dismiss()

        world(4)
        val tracker = ShadowDialog.getLatestDialog() as AlertDialog
        // The tracker counts the 250 experience points from the fight.
        assertTrue(texts(tracker.window!!.decorView).contains("experience: 250"))
    }

    @Test fun aFormShowsTheFlameOverlayUntilItEnds() {
        val flame = a.findViewById<View>(R.id.flame_overlay)
        type("powerup")
        waitUntil("flame on") { flame.visibility == View.VISIBLE }
        type("revert")
        waitUntil("flame off") { flame.visibility == View.GONE }
    }

    @Test fun visualWorldOpensAndItsArtworkPackDownloadsAndVerifiesFilesFromTheStandIn() {
        world(1)
        assertEquals(View.VISIBLE, a.visualWorld.visibility)
        // Stopping and starting the activity brings it back to the foreground with the visual
        // world open.
        screen.stop().start() // back in the foreground: the helper runtime loads its scripts
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, a.visualWorld.visibility)

        val art = ArtworkServerStub(mapOf("assets/visual/terrain.webp" to "AAAA".toByteArray()))
        // Points the artwork store at the local stub's port.
        Prefs.get().putString(ArtworkPackStore.KEY_SERVER, "http://localhost:${art.start()}")
        try {
            val store = ArtworkPackStore.get(RuntimeEnvironment.getApplication())
            // Turns off wifiOnly so the download can run here.
            store.action("preferences", JSONObject().put("wifiOnly", false), "")
            // The server's current revision is passed with each action; the first start reuses the
            // old one after the file changed.
            val first = art.revision
            store.action("check", JSONObject(), first)
            waitUntil("manifest checked") { store.status().getString("phase") == "ready" }
            // The file changes on the server after the check: its bytes no longer match the manifest.
            art.put("assets/visual/terrain.webp", "BBBB".toByteArray())
            store.action("start", JSONObject(), first)
            waitUntil("verification failed") { store.status().getString("error").startsWith("Artwork verification failed") }
            // Starting with the new revision downloads and verifies the changed file.
            store.action("start", JSONObject(), art.revision)
            waitUntil("downloaded") { store.status().getString("phase") == "complete" }
            // A request under BASE is answered from the stored pack; the !! fails the test if
            // nothing was stored.
            val served = store.intercept(ArtworkPackStore.BASE + "assets/visual/terrain.webp", art.revision)!!
            assertArrayEquals("BBBB".toByteArray(), served.data.readBytes())
        } finally { art.stop() }
    }

    @Test fun aPinnedAliasThatWasDeletedFreesItsTileForAnotherPin() {
        val aliases = bob.scriptEngine.data.aliases
        repeat(7) { aliases += Alias(name = "go$it", alias = "go$it", commands = "north", enabled = true) }
        // The first six of the seven aliases are pinned, and removing the first one leaves a pin
        // whose alias is gone.
        TravelAliasStore.save(a, "Bob", bob.persistenceKeySuffix(), aliases.take(6).map { it.id })
        aliases.removeAt(0)
        world(2)
        val body = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.td_body)
        ((body.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).also { assertEquals("+", (it as TextView).text.toString()) }.performClick()
        val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Item 5 of the picker is pinned; afterwards the saved pins must equal the ids of all six
        // remaining aliases, in their list order.
        picker.listView.performItemClick(null, 5, 0L)
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(aliases.map { it.id }, TravelAliasStore.load(a, "Bob", bob.persistenceKeySuffix()))
        // A recorded alias takes the slot a deleted one leaves.
        aliases.removeAt(0)
        recordNorthRun(body)
        a.window.decorView.findViewWithTag<Button>("recording_stop").performClick()
        assertEquals(aliases.map { it.id }, TravelAliasStore.load(a, "Bob", bob.persistenceKeySuffix()))
    }
}
