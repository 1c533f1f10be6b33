package com.bravitix.client

import android.widget.SeekBar
import android.widget.TextView

class WaitSliderListener(
    private val waitLabel: TextView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, value: Int, fromUser: Boolean) {
        waitLabel.text = "Wait widget min seconds: ${value}s"
        // fromUser is ignored, so programmatic progress changes also set the minimum.
        WaitWidgetView.setMinSeconds(value)
    }
    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {}
}
