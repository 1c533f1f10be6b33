package com.bravitix.client

import android.widget.SeekBar
import android.widget.TextView

class JoystickOpacityListener(private val activity: GameActivity, private val session: GameSession, private val isLeft: Boolean, private val opacityValueLabel: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Programmatic progress changes are skipped so they never overwrite the stored opacity.
        if (!fromUser) return
        // Progress is a percentage, so 75 becomes 0.75 while the label shows "75%".
        val opacity = progress / 100f
        JoystickSizeStore.saveOpacity(activity, session.charName, session.host, session.port, isLeft, opacity)
        (if (isLeft) activity.joystickLeft else activity.joystickRight).opacity = opacity
        opacityValueLabel.text = "$progress%"
        (if (isLeft) activity.joystickLeft else activity.joystickRight).invalidate()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
