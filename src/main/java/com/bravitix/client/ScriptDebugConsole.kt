/*
 * Builds a dialog holding a trace switch, a verbose-test checkbox, one filter checkbox per
 * category, a Clear button and a fixed-height scrolling list of rows. The set cats is shared by
 * the filter checkboxes, the row listener and addRow. Each row's tag holds its Event, so a filter
 * change re-applies visibility to every existing row. The listener is registered once the view is
 * built and removed when the dialog is dismissed.
 */
package com.bravitix.client

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.Locale

/**
 * The script debug console: [ScriptDebug]'s trace while the console is open, one row per event
 * (through [ScriptDebugRowListener]), filtered by category; errors always show.
 */
object ScriptDebugConsole {
    /**
     * Once the list grows past this, addRow drops the oldest row.
     */
    private const val MAX_ROWS = 500

    fun show(activity: GameActivity) {
        val dp = activity.resources.displayMetrics.density
        // Starts full, matching the filter checkboxes, which are all created checked.
        val cats = EnumSet.allOf(ScriptDebug.Category::class.java)
        val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(activity).apply { addView(rows) }
        val filters = LinearLayout(activity)
        for (c in ScriptDebug.Category.entries) filters.addView(CheckBox(activity).apply {
            text = c.name.lowercase().replace('_', ' ')
            isChecked = true
            setOnCheckedChangeListener { _, on ->
                if (on) cats.add(c) else cats.remove(c)
                for (i in 0 until rows.childCount) rows.getChildAt(i).let { it.visibility = visibility(cats, it.tag as ScriptDebug.Event) }
            }
        })
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (8 * dp).toInt()
            setPadding(pad, pad, pad, pad)
            // Both toggles change ScriptDebug's global flags, which stay set after the dialog
            // closes.
            addView(Switch(activity).apply {
                text = "Trace on"
                isChecked = ScriptDebug.enabled
                setOnCheckedChangeListener { _, on -> ScriptDebug.enabled = on }
            })
            addView(CheckBox(activity).apply {
                text = "Every trigger test"
                isChecked = ScriptDebug.verboseTriggerTests
                setOnCheckedChangeListener { _, on -> ScriptDebug.verboseTriggerTests = on }
            })
            addView(HorizontalScrollView(activity).apply { addView(filters) })
            // The list is not emptied here directly; the clear goes out to every registered
            // listener.
            addView(Button(activity).apply { text = "Clear"; setOnClickListener { ScriptDebug.clear() } })
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (320 * dp).toInt()))
        }
        val listener = ScriptDebugRowListener(activity, scroll, cats, rows, dp)
        ScriptDebug.addListener(listener)
        AlertDialog.Builder(activity).setTitle("Script debug").setView(column)
            .setPositiveButton("Close", null)
            .setOnDismissListener { ScriptDebug.removeListener(listener) }
            .show()
    }

    /** Adds [event]'s row; it stays hidden while its category is filtered out. */
    fun addRow(activeCats: EnumSet<ScriptDebug.Category>, activity: GameActivity, bodyList: LinearLayout, dp: Float, event: ScriptDebug.Event) {
        // A new formatter is made for each row, with Locale.ROOT so the time does not follow the
        // device locale.
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date(event.timeMs))
        bodyList.addView(TextView(activity).apply {
            tag = event
            text = "$time ${event.category?.name ?: "ERROR"} ${event.message}"
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextColor(if (event.category == null) Th.danger else Th.textBright)
            setPadding(0, (2 * dp).toInt(), 0, (2 * dp).toInt())
            visibility = visibility(activeCats, event)
        })
        // Removing one row is enough because each call adds exactly one.
        if (bodyList.childCount > MAX_ROWS) bodyList.removeViewAt(0)
    }

    /**
     * A null category marks an error, which shows whatever the filter is; GONE also frees the
     * row's space in the layout.
     */
    private fun visibility(cats: Set<ScriptDebug.Category>, e: ScriptDebug.Event) =
        if (e.category == null || e.category in cats) View.VISIBLE else View.GONE
}
