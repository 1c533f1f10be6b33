package com.bravitix.client

import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

class SessionTrackerTicker(
    private val dialog: AlertDialog,
    private val activity: GameActivity,
    private val tracker: SessionStatTracker,
    private val subtitle: TextView,
    private val rowsHolder: LinearLayout,
    private val statOrder: List<String>,
    private val emptyHint: TextView,
    private val dp: Float
) : Runnable {
    override fun run() {
        // Once the dialog is gone nothing reposts, which ends the one-second loop.
        if (!dialog.isShowing) return
        GameActivity.rebuildSessionTrackerRows(
            tracker, subtitle, activity, rowsHolder,
            statOrder, emptyHint, dp
        )
        // Re-arms itself every second while the dialog is showing.
        activity.mainHandler.postDelayed(this, 1000)
    }
}
