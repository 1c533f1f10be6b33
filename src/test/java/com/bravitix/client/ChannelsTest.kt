/*
 * Tests chat channels end to end: a stub server with two accounts, the game screen for the first,
 * and a second session logged in beside it so that its speech arrives as lines for the first.
 * Checks cover channel logs on the GameSession, the unread badge, the channel, tell and
 * custom-channel dialogs, popup fade timing, alias creation from selected terminal text and
 * speaker colour picking. Lines arrive off the main thread, so waitUntil polls for the outcome,
 * and idle() runs main-looper work that would not run otherwise. After each test every session is
 * cleared and the server stopped.
 */
package com.bravitix.client

import android.app.Dialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravitix.stub.GameServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val server = GameServerStub(mapOf("Bob" to "secret", "Ann" to "pw"))
    private var port = 0

    @Before fun up() { port = server.start() }
    @After fun down() { SessionManager.clear(); server.stop() }

    /**
     * Advances the main looper's clock by ms and runs every task due in that span; with 0 only
     * tasks already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Bob on the game screen; [ann] logs in beside him when asked (her arrival is a line for Bob). */
    private fun game(): Pair<GameActivity, GameSession> {
        val bob = SessionManager.createAndActivate("Bob", "secret", "localhost", port)!!
        val a = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        waitUntil("login") { bob.login.loggedIn }
        return a to bob
    }

    /**
     * The new session becomes active, so switchTo(0) puts the first session back in front.
     */
    private fun ann(): GameSession {
        val ann = SessionManager.createAndActivate("Ann", "pw", "localhost", port)!!
        SessionManager.switchTo(0)
        ann.loadSettings()
        waitUntil("Ann's login") { ann.login.loggedIn }
        return ann
    }

    /**
     * Entries match by suffix, so whatever precedes the text in a log entry is ignored, and a
     * channel with no log gives false.
     */
    private fun logHas(s: GameSession, channel: String, text: String) = s.channelLogs[channel]?.any { it.endsWith(text) } == true

    /**
     * Collects the body text of every adapter item, in adapter order.
     */
    private fun bubbles(d: Dialog, id: Int): List<String> {
        val list = d.findViewById<RecyclerView>(id)
        return (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.chat_body).text.toString() }
    }

    /**
     * Depth-first search of the dialog's view tree for the first view of cls that passes ok; with
     * no match the !! fails the test.
     */
    private fun <T : View> Dialog.find(cls: Class<T>, ok: (T) -> Boolean = { true }): T {
        fun walk(v: View): T? = if (cls.isInstance(v) && ok(cls.cast(v)!!)) cls.cast(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(window!!.decorView)!!
    }

    /**
     * A hidden badge reads as "", so "" means no unread count is shown.
     */
    private fun badge(a: GameActivity) = a.findViewById<TextView>(R.id.ck_chat_badge).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    @Test fun sayAndTellShowAsBubblesSendWithPrefixAndTheBadgeCountsUnread() {
        val (a, bob) = game()
        val ann = ann()
        ann.send("say hi Bob\r\n")
        // The second session's say is a line for Bob, and it must land in the Say log and raise
        // the badge to 1.
        waitUntil("say in Bob's log and badge") { logHas(bob, "Say", "Ann says, 'hi Bob'") && badge(a) == "1" }

        a.findViewById<View>(R.id.tab_chat).performClick()
        val list = ShadowDialog.getLatestDialog() as AlertDialog
        // Channel rows are labelled with their name and unread count, for example "Say  (1)".
        val i = (0 until list.listView.count).first { list.listView.adapter.getItem(it).toString() == "Say  (1)" }
        list.listView.performItemClick(null, i, i.toLong())
        idle()
        val say = ShadowDialog.getLatestDialog()
        assertEquals("Say", say.findViewById<TextView>(R.id.cc_title).text.toString())
        assertTrue(bubbles(say, R.id.cc_recycler).single().endsWith("Ann says, 'hi Bob'"))
        ann.send("say again\r\n")
        // Each poll runs idle(150) first, so the dialog's posted update can run before the check.
        waitUntil("appended bubble") { idle(150); bubbles(say, R.id.cc_recycler).last().endsWith("Ann says, 'again'") }
        say.findViewById<EditText>(R.id.cc_input).setText("hello all")
        say.findViewById<View>(R.id.cc_send).performClick()
        // Text sent from the Say chat goes out with the say prefix, so the other session logs it
        // as Bob saying it.
        waitUntil("sent with the say prefix") { logHas(ann, "Say", "Bob says, 'hello all'") }
        say.findViewById<View>(R.id.cc_close).performClick()
        idle()
        // Closing a chat after reading it clears the badge.
        assertEquals("", badge(a))

        // "Tell" is a popup channel: a tell opens the tell chat with Ann selected.
        ann.send("tell Bob psst\r\n")
        waitUntil("tell chat") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tc_recycler) != null }
        val tell = ShadowDialog.getLatestDialog()
        assertTrue(bubbles(tell, R.id.tc_recycler).single().endsWith("Ann tells you, 'psst'"))
        assertEquals("Ann", (tell.findViewById<LinearLayout>(R.id.tc_partners).getChildAt(0) as TextView).text.toString())
        tell.findViewById<EditText>(R.id.tc_input).setText("back")
        tell.findViewById<View>(R.id.tc_send).performClick()
        waitUntil("tell sent") { logHas(ann, "Tell", "Bob tells you, 'back'") }
        // A tell read in its open chat leaves the badge empty.
        assertEquals("", badge(a))
    }

    @Test fun customChannelCatchesItsLinesAndQuickChannelsSend() {
        val (a, bob) = game()
        a.findViewById<View>(R.id.tab_chat).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val custom = ShadowDialog.getLatestDialog()
        custom.find(TextView::class.java) { it.text.toString() == "Add channel" }.performClick()
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        val (name, pattern) = editTexts(edit)
        name.setText("entered")
        val spinner = edit.find(Spinner::class.java)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 4, 4) // "Contains the name"
        // Choosing that kind copies the name field into the pattern field.
        assertEquals("entered", pattern.text.toString())
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The popup toggle on the first row puts the channel's key into the session's
        // popupChannels.
        row(custom.find(RecyclerView::class.java), 0).findViewById<View>(R.id.cb_popup).performClick()
        assertTrue("custom_entered" in bob.popupChannels)
        // Channel prefs: Say no longer counts as unread.
        a.findViewById<View>(R.id.tab_chat).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val prefs = ShadowDialog.getLatestDialog() as AlertDialog
        val say = prefs.find(TextView::class.java) { it.id == R.id.cp_name && it.text.toString() == "Say" }
        (say.parent as View).findViewById<View>(R.id.cp_tracked).performClick()
        prefs.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val ann = ann()
        waitUntil("arrival caught and its popup shown") {
            // The arrival line matches the pattern "entered"; the channel is a popup, so a chat
            // titled with the bare name opens.
            logHas(bob, "custom_entered", "Ann has entered the game.") &&
                ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.cc_title)?.text?.toString() == "entered"
        }
        ShadowDialog.getLatestDialog().dismiss()
        ann.send("say hi\r\n")
        waitUntil("say") { logHas(bob, "Say", "Ann says, 'hi'") }
        Thread.sleep(100) // the line's onChannelMessage is posted just after the log takes it
        idle()
        // With Say untracked, a new say raises no badge.
        assertEquals("", badge(a))

        a.findViewById<EditText>(R.id.et_command).setText("over here")
        a.findViewById<View>(R.id.btn_quick_channels).performClick()
        // Picking a channel in the quick-channels popup sends the typed command with that
        // channel's prefix.
        val row = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as LinearLayout
        (0 until row.childCount).map { row.getChildAt(it) as TextView }.first { it.text.toString() == "Say" }.performClick()
        waitUntil("quick channel say") { logHas(ann, "Say", "Bob says, 'over here'") }

        // Renamed, the channel and its lines go under the new name only; deleted, it is gone everywhere.
        row(custom.find(RecyclerView::class.java), 0).findViewById<View>(R.id.btn_edit).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).also { editTexts(it)[0].setText("arrivals") }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the rename, the log and the popup membership sit under custom_arrivals, and the
        // old key is gone.
        idle()
        assertTrue(logHas(bob, "custom_arrivals", "Ann has entered the game.") && "custom_arrivals" in bob.popupChannels)
        // Reads the stored history and keeps only the custom channels.
        fun stored() = ChannelHistoryStore.load("Bob", bob.persistenceKeySuffix()).filterKeys { it.startsWith("custom_") }
        assertEquals(listOf("custom_arrivals"), stored().filterValues { l -> l.any { it.endsWith("Ann has entered the game.") } }.keys.toList())
        // Gathers the chat list's labels plus the stored channel order, then dismisses the list so
        // the next click opens a fresh one.
        fun offered(): List<String> {
            a.findViewById<View>(R.id.tab_chat).performClick()
            val list = ShadowDialog.getLatestDialog() as AlertDialog
            return (0 until list.listView.count).map { list.listView.adapter.getItem(it).toString() } +
                ChannelPrefs.load("Bob", bob.persistenceKeySuffix()).order.also { list.dismiss() }
        }
        // Labels start with the bare name ("arrivals" plus a count), while the stored order holds
        // the key "custom_arrivals".
        assertTrue(offered().let { l -> l.any { it.startsWith("arrivals") } && "custom_arrivals" in l && l.none { it.contains("entered") } })
        row(custom.find(RecyclerView::class.java), 0).findViewById<View>(R.id.btn_delete).performClick()
        // Deletion must clear the channel from the list, the order, the in-memory logs and the
        // stored history.
        assertTrue(offered().none { it.endsWith("arrivals") } && bob.channelLogs.keys.none { it.startsWith("custom_") } && stored().isEmpty())
    }

    @Test fun aPopupThatAMessageOpenedFadesAndDefaultChannelsOffStopsDetection() {
        val (a, bob) = game()
        bob.popupChannels = bob.popupChannels + "Say"
        bob.popupFadeSeconds = 3
        val ann = ann()
        ann.send("say hi\r\n")
        waitUntil("Say popup") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.cc_title)?.text?.toString() == "Say" }
        val popup = ShadowDialog.getLatestDialog()
        // With a 3-second fade, the popup is still showing at 2900 ms and gone by 3100 ms, which
        // brackets the fade time.
        idle(2900)
        assertTrue(popup.isShowing)
        idle(200)
        assertFalse(popup.isShowing)

        // With default channels off, the say still reaches the screen, but it is not logged, opens
        // no new popup and raises no badge.
        bob.enabledFeatures = bob.enabledFeatures - GameFeature.DEFAULT_CHANNELS
        ann.send("say again\r\n")
        waitUntil("the line shown") { screenText(bob).contains("Ann says, 'again'") }
        Thread.sleep(100)
        idle()
        assertTrue(!logHas(bob, "Say", "again") && ShadowDialog.getLatestDialog() === popup && badge(a) == "")
        // The custom channel and its empty log go straight onto the session; the next line shows
        // custom detection still runs with default channels off.
        bob.customChannels += CustomChannel(name = "zeta", patternString = "zeta")
        bob.channelLogs["custom_zeta"] = java.util.Collections.synchronizedList(mutableListOf())
        ann.send("say zeta off line\r\n")
        waitUntil("only the custom channels tried") { logHas(bob, "custom_zeta", "Ann says, 'zeta off line'") }
    }

    @Test fun selectedTextBecomesAnAliasThatWorksWhenTyped() {
        val (a, bob) = game()
        waitUntil("room") { screenText(bob).contains("Town Square") }
        val term = a.findViewById<TerminalView>(R.id.tv_terminal)
        val em = bob.emulator
        // Finds the terminal row holding "Town Square"; indexOf + 1 is the column of the second
        // letter of "Square", so the touch lands inside that word.
        val y = (0 until em.mRows).first { em.screen.getSelectedText(0, it, em.mColumns - 1, it).contains("Town Square") }
        val x = em.screen.getSelectedText(0, y, em.mColumns - 1, y).indexOf("Square") + 1
        // The touch is placed at the centre of that cell, in pixels taken from the cell size.
        term.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (x + 0.5f) * term.cellWidth, (y + 0.5f) * term.cellHeight, 0))
        // The finger stays down with no up event for 2 s, after which the selection action bar
        // must be visible.
        idle(2000)
        val bar = a.findViewById<View>(R.id.sel_action_bar)
        assertEquals(View.VISIBLE, bar.visibility)

        a.findViewById<View>(R.id.sel_alias).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val (keyword, body) = editTexts(d)
        // The alias keyword is prefilled with the selected word in lower case.
        assertEquals("square", keyword.text.toString())
        body.setText("say aliased")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Saving the alias hides the selection bar.
        assertEquals(View.GONE, bar.visibility)
        a.findViewById<EditText>(R.id.et_command).setText("square")
        a.findViewById<View>(R.id.btn_send).performClick()
        // Typing the keyword sends the alias body, which the server echoes as a say.
        waitUntil("alias sent") { screenText(bob).contains("You say, 'aliased'") }
    }

    /**
     * Needs no server: a bubble adapter is built directly, with "colors.test" as the colour
     * store's key.
     */
    @Test fun aSpeakersDotPicksTheColourTheirNameIsShownIn() {
        val a = Robolectric.buildActivity(CharacterSelectActivity::class.java).setup().get()
        val list = RecyclerView(a).apply { layoutManager = LinearLayoutManager(a) }
        val bubbles = ChatBubbleAdapter(a, "colors.test", null) { name, _ ->
            SpeakerColorPickerDialog.show(a, "colors.test", name) { list.adapter!!.notifyDataSetChanged() }
        }
        list.adapter = bubbles
        bubbles.setAll(listOf(ChatMessage("12:00", "Zed", "hi", "OOC", false, false)))
        val before = row(list, 0).findViewById<TextView>(R.id.chat_speaker).currentTextColor
        row(list, 0).findViewById<View>(R.id.chat_dot).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Moving the slider to 40 picks a colour different from the name's colour before.
        d.find(SeekBar::class.java).progress = 40
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val picked = UserColorStore.getOverrideArgb("colors.test", "Zed")!!
        assertTrue(picked != before)
        // The picked colour is also recorded as the only recent colour.
        assertEquals(listOf(picked), UserColorStore.getRecentColors("colors.test"))
        // The picker's callback rebinds the list, so the speaker's name shows the override at
        // once.
        assertEquals(picked, row(list, 0).findViewById<TextView>(R.id.chat_speaker).currentTextColor)
    }
}
