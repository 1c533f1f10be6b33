/*
 * Opens ScriptHelpActivity and checks that typing into the search field filters
 * ScriptHelpContent.sections in the list and updates the footer. Clearing the field must restore
 * the full list.
 */
package com.bravitix.client

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScriptHelpActivityTest {
    @Test
    fun searchFiltersSections() {
        val a = Robolectric.buildActivity(ScriptHelpActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.help_list)
        val total = ScriptHelpContent.sections.size
        assertEquals(total, list.adapter!!.itemCount)
        a.findViewById<EditText>(R.id.help_search).setText("mud.tick")
        // Runs pending main-looper work before the first filtered count is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("1/$total sections matching \"mud.tick\"", a.findViewById<TextView>(R.id.help_footer).text.toString())
        // Measuring and laying out the list makes it create item views; without them getChildAt(0)
        // has nothing to return.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals("mud.timer / mud.tick / mud.cancel",
            list.getChildAt(0).findViewById<TextView>(R.id.help_item_title).text.toString())
        a.findViewById<EditText>(R.id.help_search).setText("trigger capture")
        // A two-word query must match some sections but not all of them.
        assertTrue(list.adapter!!.itemCount in 1 until total)
        a.findViewById<EditText>(R.id.help_search).setText("")
        assertEquals(total, list.adapter!!.itemCount)
    }
}
