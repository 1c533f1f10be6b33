package com.bravitix.client

import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Handle the system back gesture / button.
 *  - if the IME is open: dismiss it
 *  - otherwise: let the VisualWorld panel handle it, falling back to closing that panel, then the quit prompt
 */
class BackPressCallback(private val activity: GameActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.isKeyboardOpen) {
            // Hiding the keyboard consumes this press; a later back reaches the VisualWorld panel
            // or the leave dialog.
            WindowInsetsControllerCompat(activity.window, activity.window.decorView).hide(WindowInsetsCompat.Type.ime())
            return
        }
        activity.visualWorld.back { if (!activity.panels.hideVisual()) activity.showLeaveDialog() }
    }
}
