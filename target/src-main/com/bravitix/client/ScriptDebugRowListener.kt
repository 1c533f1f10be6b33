package com.bravitix.client

import android.widget.LinearLayout
import android.widget.ScrollView

import java.util.EnumSet

class ScriptDebugRowListener(
    private val activity: GameActivity,
    private val bodyScroll: ScrollView,
    private val activeCats: EnumSet<ScriptDebug.Category>,
    private val bodyList: LinearLayout,
    private val dp: Float
) : ScriptDebug.Listener {
    /**
     * Views are touched only inside runOnUiThread, so events may be delivered from any thread.
     */
    override fun onTraceEvent(event: ScriptDebug.Event) {
        activity.runOnUiThread {
            // The row is added first; the scroll is posted so it runs after the new row is laid
            // out.
            GameActivity.addScriptDebugRow(activeCats, activity, bodyList, dp, event)
            // Keep the newest row in view.
            bodyScroll.post { bodyScroll.fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }

    override fun onTraceCleared() {
        // Clearing the trace also empties the shown rows.
        activity.runOnUiThread { bodyList.removeAllViews() }
    }
}
