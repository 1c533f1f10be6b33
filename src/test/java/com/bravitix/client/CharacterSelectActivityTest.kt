/*
 * Robolectric tests of the character list screen that add, edit and delete a profile through its
 * dialogs and check each result in CharacterStore, and check the startup migration. The dialog
 * tests type values into the dialog's fields by position, so they depend on the order in which
 * those fields sit in the view tree. The migration test shows that once startup has set its flag,
 * a later Migrations.runAll call does nothing. The two top-level helpers are also used by the
 * other test files in this package.
 */
package com.bravitix.client

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** All EditTexts of a dialog, in order. */
fun editTexts(d: Dialog): List<EditText> {
    val out = mutableListOf<EditText>()
    // The walk is depth-first and visits children in index order, so the list follows the layout
    // order that callers match values to.
    fun walk(v: View) { if (v is EditText) out += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
    // The dialog must already be shown; for a dialog without a window, the !! throws.
    walk(d.window!!.decorView)
    return out
}

/** Lays out a list so that its rows exist, then returns row [i]. */
fun row(list: RecyclerView, i: Int): View {
    // A RecyclerView creates no view holders until it is measured and laid out, so without this
    // pass the lookup below finds nothing; 1080 by 1920 exact pixels gives room for the first
    // rows.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    // The !! throws if row i did not fit in the laid-out area.
    return list.findViewHolderForAdapterPosition(i)!!.itemView
}

@RunWith(RobolectricTestRunner::class)
class CharacterSelectActivityTest {
    private fun save(d: AlertDialog, vararg values: String) {
        // zip stops at the shorter list, so passing fewer values leaves the later fields as they
        // are, and extra values are dropped.
        editTexts(d).zip(values).forEach { (e, v) -> e.setText(v) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun addEditAndDeleteProfiles() {
        val a = Robolectric.buildActivity(CharacterSelectActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.rv_characters)
        a.findViewById<View>(R.id.btn_add).performClick()
        val add = ShadowDialog.getLatestDialog() as AlertDialog
        // The same dialog takes the next attempts, because a rejected save leaves it showing.
        save(add, "", "pw", "localhost", "4000")
        assertEquals("Enter a name.", ShadowToast.getTextOfLatestToast())
        save(add, "Bob", "pw", "localhost", "x")
        assertEquals("The port must be a number.", ShadowToast.getTextOfLatestToast())
        assertTrue(add.isShowing)
        // Only this attempt fills the fifth field, and it is the first to pass both checks, so the
        // dialog closes.
        save(add, "Bob", "pw", "localhost", "4000", "Dbz")
        assertFalse(add.isShowing)
        // The port text "4000" is stored as the number 4000.
        assertEquals(listOf(Character("Bob", "pw", "localhost", 4000, "Dbz")), CharacterStore.load(a))

        row(list, 0).findViewById<View>(R.id.btn_edit).performClick()
        // With only two values, host, port and the fifth field keep what the dialog was filled
        // with; single() below also proves the edit replaced the entry instead of adding one.
        save(ShadowDialog.getLatestDialog() as AlertDialog, "Bob", "pw2")
        assertEquals("pw2", CharacterStore.load(a).single().password)

        row(list, 0).findViewById<View>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted to the main looper, so the list and the empty-view checks see the
        // deletion.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(CharacterStore.load(a).isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_empty_characters).visibility)
    }

    @Test fun migrationRunsOnceAtStart() {
        Robolectric.buildActivity(CharacterSelectActivity::class.java).setup()
        assertTrue(Prefs.get().getBoolean("migration_wait_prefix_v1", false))
        // This is written after startup has set the flag, so the returned 0 and the unchanged
        // "wait 2" show that the migration does not run a second time.
        Prefs.get().putString("tools_Bob", """{"aliases":[{"name":"a","alias":"a","commands":"wait 2"}]}""")
        assertEquals(0, Migrations.runAll())
        assertTrue(Prefs.get().getString("tools_Bob", null)!!.contains("\"wait 2\""))
    }
}
