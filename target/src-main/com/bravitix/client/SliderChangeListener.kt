package com.bravitix.client

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SliderChangeListener(private val min: Int, private val lbl: TextView, private val label: String, private val format: (Int) -> String, private val onChange: (Int) -> Unit, private val applyLive: Ref.ObjectRef<() -> Unit>) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar, v: Int, fromUser: Boolean) {
            if (fromUser) {
                // Progress counts from min, so with min 10, progress 5 means 15.
                val absV = v + min
                lbl.text = "$label: ${format(absV)}"
                onChange(absV)
                // applyLive is set after construction; if it is still null, this throws like an
                // unset lateinit.
                val apply = applyLive.element
                    ?: throw UninitializedPropertyAccessException("lateinit property applyLive has not been initialized")
                apply()
            }
        }
        override fun onStartTrackingTouch(sb: SeekBar) {}
        override fun onStopTrackingTouch(sb: SeekBar) {}
    }
