/*
 * Opens an editor for the colour of one speaker's name. The speaker's current colour is split into
 * HSV: the wheel holds hue and saturation, and the seek bar holds brightness from 0 to 100.
 * color() puts the three back together whenever one changes, and the result tints the preview. The
 * host's recent colours are offered as round swatches that load a colour into the controls. Save
 * and Reset write to UserColorStore and then call onChanged so the caller can redraw.
 */
package com.bravitix.client

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/**
 * Pick the colour a speaker's name is shown in: hue and saturation on the wheel, brightness on
 * the slider, or one of the host's recent colours. Save stores the colour as the speaker's
 * override and as a recent colour; Reset drops the override (back to the assigned palette colour).
 */
object SpeakerColorPickerDialog {

    fun show(activity: Activity, host: String, speaker: String, onChanged: () -> Unit) {
        val dp = activity.resources.displayMetrics.density
        val hsv = FloatArray(3)
        // The editor starts from the colour the speaker is shown in now, whether that is an
        // override or an assigned colour.
        Color.colorToHSV(ChatBubbleAdapter.speakerColor(host, speaker), hsv)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * dp).toInt(), (8 * dp).toInt(), (16 * dp).toInt(), 0)
        }
        val preview = TextView(activity).apply { text = speaker; textSize = 18f }
        val wheel = HueSaturationWheelView(activity)
        val value = SeekBar(activity).apply { max = 100 }
        val recents = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }

        // Rebuilt from the controls on every call: progress 75 gives a value of 0.75.
        fun color() = Color.HSVToColor(floatArrayOf(wheel.pickedHue, wheel.pickedSat, value.progress / 100f))
        fun select(h: Float, s: Float, v: Float) {
            wheel.setHueSat(h, s)
            // The value is truncated to whole percent, so 0.999 becomes 99 and the colour can
            // shift slightly from the original.
            value.progress = (v * 100).toInt()
            preview.setTextColor(color())
        }
        select(hsv[0], hsv[1], hsv[2])
        wheel.onChanged = { _, _ -> preview.setTextColor(color()) }
        value.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) { preview.setTextColor(color()) }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        // A swatch only loads its colour into the wheel and slider; nothing is stored until Save
        // is pressed.
        for (argb in UserColorStore.getRecentColors(host)) {
            recents.addView(View(activity).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(argb) }
                layoutParams = LinearLayout.LayoutParams((28 * dp).toInt(), (28 * dp).toInt()).apply { marginEnd = (6 * dp).toInt() }
                setOnClickListener {
                    val c = FloatArray(3).also { Color.colorToHSV(argb, it) }
                    select(c[0], c[1], c[2])
                }
            })
        }
        root.addView(preview)
        root.addView(wheel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (220 * dp).toInt()))
        root.addView(value)
        root.addView(recents)

        AlertDialog.Builder(activity)
            .setTitle("Colour for $speaker")
            .setView(root)
            .setPositiveButton("Save") { _, _ ->
                val argb = color()
                // The colour is stored as this speaker's override and also added to the host's
                // recent colours.
                UserColorStore.setOverrideArgb(host, speaker, argb)
                UserColorStore.addRecentColor(host, argb)
                onChanged()
            }
            .setNeutralButton("Reset") { _, _ ->
                UserColorStore.setOverrideArgb(host, speaker, null)
                // Passing null removes the override, and the caller is told so it can redraw.
                onChanged()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
