/*
 * Opens ScriptEditorActivity through its newIntent with a fixed script, then drives the
 * find-and-replace bar by clicking views and setting field text. The count label reads
 * "current/total". It updates as soon as the query, the replacement or the case switch changes,
 * with no search button pressed. Save and cancel are checked through the activity result and
 * savedContent.
 */
package com.bravitix.client

import android.app.Activity
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScriptEditorActivityTest {
    /**
     * A case-insensitive "look" matches at offsets 0, 11 and 22; with case on, only the one at 11
     * matches.
     */
    private val text = "Look north\nlook south\nLOOK"

    private fun open(content: String = text): ScriptEditorActivity {
        val intent = ScriptEditorActivity.newIntent(RuntimeEnvironment.getApplication(), "Alias", content)
        return Robolectric.buildActivity(ScriptEditorActivity::class.java, intent).setup().get()
    }

    private fun ScriptEditorActivity.click(id: Int) { findViewById<View>(id).performClick() }
    private fun ScriptEditorActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Counts are asserted right after this returns, so setting the query field must update them
     * synchronously.
     */
    private fun ScriptEditorActivity.find(q: String, replacement: String = "") {
        findViewById<EditText>(R.id.editor_replace_text).setText(replacement)
        findViewById<EditText>(R.id.editor_find_query).setText(q)
    }

    @Test
    fun findCountsWithAndWithoutCaseAndWraps() {
        val a = open()
        assertEquals(View.GONE, a.findViewById<View>(R.id.editor_find_bar).visibility)
        a.click(R.id.editor_btn_find)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.editor_find_bar).visibility)
        a.find("look")
        assertEquals("1/3", a.text(R.id.editor_find_count))
        assertEquals("3 matches", a.text(R.id.editor_status_match))
        // Going back from the first match wraps to the last one, whose start is 22 because two
        // 11-character lines come before it; going forward from the last wraps to the first.
        a.click(R.id.editor_find_prev)
        assertEquals("3/3", a.text(R.id.editor_find_count))
        assertEquals(22, a.findViewById<EditText>(R.id.editor_text).selectionStart)
        a.click(R.id.editor_find_next)
        assertEquals("1/3", a.text(R.id.editor_find_count))
        // Flipping the switch recounts at once, leaving only the lowercase "look" at 11.
        a.findViewById<Switch>(R.id.editor_find_case).isChecked = true
        assertEquals("1/1", a.text(R.id.editor_find_count))
        a.find("nothing")
        assertEquals("0/0", a.text(R.id.editor_find_count))
    }

    @Test
    fun replaceOneMovesToNextMatchAndSaveReturnsText() {
        val a = open()
        // The replacement has the same length as "look", so the offsets of later matches do not
        // shift.
        a.find("look", "peek")
        a.click(R.id.editor_replace_one)
        assertEquals("peek north\nlook south\nLOOK", a.text(R.id.editor_text))
        // After a replace, the current match becomes the next one: the lowercase "look" at 11, out
        // of two left. Stepping on selects "LOOK", so the second replace changes that one.
        assertEquals("1/2", a.text(R.id.editor_find_count))
        a.click(R.id.editor_find_next)
        a.click(R.id.editor_replace_one)
        assertEquals("peek north\nlook south\npeek", a.text(R.id.editor_text))
        assertEquals("1/1", a.text(R.id.editor_find_count))
        a.click(R.id.editor_btn_save)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("peek north\nlook south\npeek", ScriptEditorActivity.savedContent(shadowOf(a).resultIntent))
    }

    @Test
    fun replaceAllHonoursCase() {
        val a = open()
        a.findViewById<Switch>(R.id.editor_find_case).isChecked = true
        a.find("look", "x")
        // With case on, only the lowercase "look" becomes "x", and nothing is left to match.
        a.click(R.id.editor_replace_all)
        assertEquals("Look north\nx south\nLOOK", a.text(R.id.editor_text))
        assertEquals("0/0", a.text(R.id.editor_find_count))
        a.findViewById<Switch>(R.id.editor_find_case).isChecked = false
        a.find("LOOK", "go")
        // With case off, "LOOK" matches both "Look" and "LOOK", so two are replaced and the toast
        // reports that count.
        a.click(R.id.editor_replace_all)
        assertEquals("go north\nx south\ngo", a.text(R.id.editor_text))
        assertEquals("Replaced 2 occurrences", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        a.click(R.id.editor_btn_cancel)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    @Test
    fun deletingTheLastMatchWhileFindingHighlightsOnlyTheMatchesLeft() {
        val a = open()
        a.find("look")
        val e = a.findViewById<EditText>(R.id.editor_text).text
        // The 26-character text loses its last five characters, "\nLOOK", which leaves matches at
        // 0 and 11; the highlight span of the deleted match must be gone, not left behind.
        e.delete(e.length - 5, e.length)
        assertEquals("1/2", a.text(R.id.editor_find_count))
        assertEquals(listOf(0, 11), e.getSpans(0, e.length, BackgroundColorSpan::class.java).map { e.getSpanStart(it) }.sorted())
    }
}
