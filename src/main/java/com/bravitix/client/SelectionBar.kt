package com.bravitix.client

import android.view.View

/**
 * The bar shown over the terminal while text is selected (`inc_sel_action_bar`): it turns the
 * selection into a trigger, alias, variable or channel with [SelectionWizards]. A saved item
 * ends the selection, which hides the bar.
 */
class SelectionBar(private val activity: GameActivity, private val terminal: TerminalView, private val bar: View) {
    private var selected: String? = null

    init {
        terminal.onSelectionChanged = { text, rect ->
            selected = text
            if (text == null || rect == null) bar.visibility = View.GONE else {
                bar.visibility = View.VISIBLE
                // Above the selection when there is room, else below it.
                val gap = 8 * activity.resources.displayMetrics.density
                bar.translationY = if (rect.top > bar.height + gap) rect.top - bar.height - gap else rect.bottom + gap
            }
        }
        action(R.id.sel_trigger, SelectionWizards::showTrigger)
        action(R.id.sel_alias, SelectionWizards::showAlias)
        action(R.id.sel_variable, SelectionWizards::showVariable)
        action(R.id.sel_channel) { a, s, text, onSaved ->
            // The wizard appends the new channel to the session's list: show it in the channel list.
            SelectionWizards.showChannel(a, s, text) { s.customChannels.lastOrNull()?.let { a.channels.makeVisible(s, "custom_${it.name}") }; onSaved() }
        }
    }

    private fun action(id: Int, wizard: (GameActivity, GameSession, String, () -> Unit) -> Unit) {
        bar.findViewById<View>(id).setOnClickListener {
            val s = activity.activeSession ?: return@setOnClickListener
            val text = selected ?: return@setOnClickListener
            wizard(activity, s, text) { terminal.clearSelection() }
        }
    }
}
