package com.bravitix.client

import android.view.View
import android.widget.AdapterView

class StyleSelectListener(private val styleOptions: List<JoystickSizeStore.JoystickStyle>, private val activity: GameActivity, private val session: GameSession, private val isLeft: Boolean) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position indexes styleOptions, so its order must match the spinner's items.
        val style = styleOptions[position]
        // Only the style is saved; orbStyle is derived and is true just for GLOSSY_ORB.
        JoystickSizeStore.saveStyle(activity, session.charName, session.host, session.port, isLeft, style)
        (if (isLeft) activity.joystickLeft else activity.joystickRight).joystickStyle = style
        (if (isLeft) activity.joystickLeft else activity.joystickRight).orbStyle = style == JoystickSizeStore.JoystickStyle.GLOSSY_ORB
        (if (isLeft) activity.joystickLeft else activity.joystickRight).invalidate()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
