package com.bravitix.client

import android.widget.SeekBar
import android.widget.TextView

/**
 * Persists the chosen X offset for this character's left or right joystick and applies it to the
 * on-screen view.
 */
class JoystickOffsetXListener(private val activity: GameActivity, private val session: GameSession, private val isLeft: Boolean, private val xValueLabel: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        // Progress is shifted by 200, so progress 0 means -200 and progress 250 means +50.
        val value = progress - 200
        val pos = JoystickSizeStore.loadPosition(activity, session.charName, session.host, session.port, isLeft)
        // Reload and copy so the stored offsetY and other position fields stay unchanged.
        val newPos = pos.copy(offsetX = value.toFloat())
        JoystickSizeStore.savePosition(activity, session.charName, session.host, session.port, isLeft, newPos)
        (if (isLeft) activity.joystickLeft else activity.joystickRight).positionOffsetX = value.toFloat()
        xValueLabel.text = "$value"
        (if (isLeft) activity.joystickLeft else activity.joystickRight).invalidate()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
