package com.bravitix.client

import android.view.View
import android.widget.AdapterView

class FontSizeSelectListener(private val fontSizeOptions: List<Int>, private val activity: GameActivity, private val session: GameSession, private val isLeft: Boolean) : AdapterView.OnItemSelectedListener {
    /**
     * With no fromUser check, every selection is saved.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position indexes fontSizeOptions, so its order must match the spinner's items.
        val size = fontSizeOptions[position].toFloat()
        JoystickSizeStore.saveFontSize(activity, session.charName, session.host, session.port, isLeft, size)
        (if (isLeft) activity.joystickLeft else activity.joystickRight).textFontSize = size
        (if (isLeft) activity.joystickLeft else activity.joystickRight).invalidate()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
