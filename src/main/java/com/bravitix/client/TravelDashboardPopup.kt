/*
 * Presents a dialog that lets the player pin saved aliases to a grid of six tiles, run a pinned
 * alias's commands with one tap, and record a new alias from the commands typed until a STOP
 * control is pressed. The pinned ids are kept through TravelAliasStore under the character name
 * and persistence suffix, and the aliases themselves live in the script engine's data, which
 * ScriptStore persists. rebuild() re-reads both stores and redraws the body after every change. A
 * recording starts through session.startRecording(), closes the dashboard, and ends in
 * finishRecording(), which turns the captured commands into a new alias and tries to pin it.
 */
package com.bravitix.client

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Travel Dashboard popup — shows up to 6 user-pinned aliases as a 3x2 grid of
 * big tappable buttons.
 *
 * Two paths to populate the grid:
 *   1. PIN existing aliases — pick via multi-select dialog from the character's
 *      saved aliases. Pin order is preserved (insertion order).
 *   2. RECORD a new alias — name it, then capture every command you send until
 *      STOP is tapped. Captured commands are saved to ScriptData and pinned to
 *      the dashboard if there is room.
 */
class TravelDashboardPopup(
    private val activity: Activity,
    private val session: GameSession,
) {

    /**
     * Holds the open dialog, or null before show() and after dismiss(), so dismiss() can be called
     * at any time.
     */
    private var dialog: Dialog? = null
    /**
     * Set in show(); rebuild() writes into it, so rebuild() must not run before show() has been
     * called once, or the lateinit read throws.
     */
    private lateinit var bodyView: LinearLayout
    private lateinit var subtitleView: TextView

    /**
     * Builds the window, binds the views, renders the content and only then shows the dialog.
     */
    fun show() {
        val dlg = Dialog(activity)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(R.layout.dialog_travel_dashboard)
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(true)
        // The window is sized from the display, not the layout: on a 1080x2400 screen it is 993 by
        // 1320 pixels, with a 45% dim behind it.
        dlg.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val dm = activity.resources.displayMetrics
            w.setLayout((dm.widthPixels * 0.92f).toInt(),
                (dm.heightPixels * 0.55f).toInt())
            val lp = w.attributes
            lp.windowAnimations = R.style.ChannelChatDialogAnim
            lp.dimAmount = 0.45f
            w.attributes = lp
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // These lookups must come before rebuild(), which reads both lateinit fields.
        bodyView = dlg.findViewById(R.id.td_body)
        subtitleView = dlg.findViewById(R.id.td_subtitle)
        dlg.findViewById<ImageButton>(R.id.td_close).setOnClickListener { dlg.dismiss() }

        rebuild()
        dlg.show()
        dialog = dlg
    }

    /**
     * Clearing the field lets a later show() start from a fresh dialog.
     */
    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    // ── Render ───────────────────────────────────────────────────────────────

    private fun rebuild() {
        // Each stored id is matched against the current alias list; an id with no matching alias
        // maps to null and keeps its position, so it is drawn as an empty "+" slot.
        val ids = TravelAliasStore.load(
            activity, session.charName, session.persistenceKeySuffix())
        val allAliases = session.scriptEngine.data.aliases
        val pinned = ids.map { id -> allAliases.firstOrNull { it.id == id } }
        // Only ids that still resolve to an alias are counted in the subtitle.
        val pinnedCount = pinned.count { it != null }
        subtitleView.text = if (pinnedCount == 0) "Tap below to pin or record one"
        else "$pinnedCount of 6 pinned"

        // Clears the body and adds the grid, action row and hint in that order, so every rebuild
        // replaces the whole content.
        bodyView.removeAllViews()
        bodyView.addView(buildGrid(pinned))
        bodyView.addView(buildActionRow())
        bodyView.addView(buildHintRow())
    }

    private fun buildGrid(pinned: List<Alias?>): View {
        val grid = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        // Pads with nulls and cuts to MAX_SLOTS, so a short pin list fills the rest with empty
        // slots and a longer one is truncated.
        val padded = (pinned + List(TravelAliasStore.MAX_SLOTS) { null }).take(TravelAliasStore.MAX_SLOTS)
        // Two rows of three read cells row * 3 + col, so row 1, column 2 reads index 5.
        for (row in 0 until 2) {
            val line = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(4); bottomMargin = dp(4)
                }
            }
            for (col in 0 until 3) {
                val alias = padded[row * 3 + col]
                line.addView(tile(alias), tileLp())
            }
            grid.addView(line)
        }
        return grid
    }

    private fun tile(alias: Alias?): View {
        // An empty slot is a "+" tile that opens the pin picker instead of firing anything.
        if (alias == null) {
            return TextView(activity).apply {
                text = "+"
                textSize = 18f
                gravity = Gravity.CENTER
                setTextColor(Th.textMuted)
                background = activity.getDrawable(R.drawable.bg_quick_bubble_row)
                isClickable = true; isFocusable = true
                setOnClickListener { showPinPicker() }
            }
        }
        return Button(activity).apply {
            // Falls back to the alias word when the display name is blank.
            text = alias.name.ifBlank { alias.alias }
            isAllCaps = false
            textSize = 12f
            maxLines = 2
            setPadding(dp(4), dp(4), dp(4), dp(4))
            setTextColor(Th.bgDeep)
            backgroundTintList = android.content.res.ColorStateList.valueOf(Th.accent)
            setOnClickListener { fireAlias(alias) }
            setOnLongClickListener {
                // Returning true consumes the long press, so releasing it does not also fire the
                // alias.
                confirmUnpin(alias); true
            }
        }
    }

    private fun buildActionRow(): View {
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }
        }
        row.addView(Button(activity).apply {
            text = "Pin existing alias"
            isAllCaps = false
            textSize = 13f
            setOnClickListener { showPinPicker() }
        }, halfWidthLp())
        row.addView(Button(activity).apply {
            text = "Record new"
            isAllCaps = false
            textSize = 13f
            setTextColor(Th.bgDeep)
            backgroundTintList = android.content.res.ColorStateList.valueOf(Th.accent)
            setOnClickListener { startRecordingNewAlias() }
        }, halfWidthLp())
        return row
    }

    private fun buildHintRow(): View = TextView(activity).apply {
        text = "Record captures every command you send. Walk to your destination, " +
            "then tap STOP — the path is saved as a new alias."
        setTextColor(Th.textMuted)
        textSize = 11f
        setPadding(dp(4), dp(10), dp(4), 0)
    }

    // ── Behavior ─────────────────────────────────────────────────────────────

    private fun fireAlias(a: Alias) {
        // Splits on newlines and then semicolons, trims and drops blanks: "n;e\n s;" becomes n, e,
        // s.
        val cmds = a.commands.split("\n")
            .flatMap { it.split(";") }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // An alias with no real commands does nothing and submits no task.
        if (cmds.isEmpty()) return
        val groups = CommandProcessor.groupIfChains(cmds)
        try {
            // The groups run in order inside one task on the session's script executor, not on the
            // calling thread.
            session.scriptExecutor.submit {
                for (g in groups) {
                    CommandProcessor.processGroup(
                        group = g,
                        captures = emptyList(),
                        vars = session.sessionVars,
                        msdp = session.msdp,
                        sendFn = { s ->
                            session.connection.send(s.toByteArray(Charsets.UTF_8))
                        },
                        noteFn = { s ->
                            val bytes = (s + "\r\n").toByteArray(Charsets.UTF_8)
                            session.emulator?.append(bytes, bytes.size)
                        },
                        timerFn = { action, name ->
                            session.scriptEngine.controlTimerByName(action, name)
                        },
                    )
                }
            }
        } catch (_: java.util.concurrent.RejectedExecutionException) { /* shutting down */ }
    }

    /**
     * Only the pin is removed; the alias stays in the script data, and the grid is rebuilt on
     * confirm.
     */
    private fun confirmUnpin(a: Alias) {
        AlertDialog.Builder(activity)
            .setTitle("Unpin from dashboard?")
            .setMessage("Remove \"${a.name}\" from the travel dashboard. " +
                "The alias itself stays in your Aliases tab.")
            .setPositiveButton("Unpin") { _, _ ->
                TravelAliasStore.remove(activity, session.charName,
                    session.persistenceKeySuffix(), a.id)
                rebuild()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** The stored pins whose alias still exists; a deleted alias's id does not count toward the limit. */
    private fun livePins() = TravelAliasStore.load(activity, session.charName, session.persistenceKeySuffix())
        .filter { id -> session.scriptEngine.data.aliases.any { it.id == id } }

    /**
     * With no aliases at all, a toast is shown instead of an empty picker.
     */
    private fun showPinPicker() {
        val all = session.scriptEngine.data.aliases
        if (all.isEmpty()) {
            Toast.makeText(activity,
                "No aliases yet. Tap \"Record new\" or create one in Tools first.",
                Toast.LENGTH_LONG).show()
            return
        }
        // Starts from live pins, so ids of deleted aliases are neither shown as checked nor
        // counted toward the limit.
        val pinned = livePins().toMutableSet()
        val labels = all.map { it.name.ifBlank { it.alias } }.toTypedArray()
        // The checks array stays in step with the pinned set, and AlertDialog reads it as the
        // checked state of each row.
        val checks = all.map { it.id in pinned }.toBooleanArray()
        AlertDialog.Builder(activity)
            .setTitle("Pin aliases to dashboard")
            .setMultiChoiceItems(labels, checks) { d, which, isChecked ->
                val id = all[which].id
                if (isChecked) {
                    // A check past the limit is undone in the array and in the list view, since
                    // the list has already drawn the tick.
                    if (pinned.size >= TravelAliasStore.MAX_SLOTS) {
                        Toast.makeText(activity,
                            "Dashboard already has 6 aliases. Unpin one first.",
                            Toast.LENGTH_SHORT).show()
                        checks[which] = false
                        (d as AlertDialog).listView.setItemChecked(which, false)
                        return@setMultiChoiceItems
                    }
                    pinned.add(id)
                    checks[which] = true
                } else {
                    pinned.remove(id)
                    checks[which] = false
                }
            }
            .setPositiveButton("Done") { _, _ ->
                // Preserve previous order; append newly-checked ids in display order.
                val existing = TravelAliasStore.load(activity, session.charName,
                    session.persistenceKeySuffix()).filter { it in pinned }.toMutableList()
                for (a in all) {
                    if (a.id in pinned && a.id !in existing) existing.add(a.id)
                }
                TravelAliasStore.save(activity, session.charName,
                    session.persistenceKeySuffix(), existing)
                rebuild()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Two-step start: ask for alias name + the alias "shortcut" word, then arm
     * the recorder and close the dialog so subsequent typing is captured.
     */
    private fun startRecordingNewAlias() {
        // Both fields are single-line text, and the name field capitalizes each word.
        val nameField = EditText(activity).apply {
            hint = "Name (e.g. Senzu run)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            isSingleLine = true
        }
        val aliasField = EditText(activity).apply {
            hint = "Alias word to fire it (e.g. senzu)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            isSingleLine = true
        }
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(nameField)
            addView(aliasField)
        }
        AlertDialog.Builder(activity)
            .setTitle("Record a travel alias")
            .setMessage("After you tap Start, every command you type is captured. " +
                "Walk to your destination, then tap STOP in the bottom bar.")
            .setView(container)
            .setPositiveButton("Start") { _, _ ->
                val name = nameField.text.toString().trim()
                val aliasWord = aliasField.text.toString().trim()
                // The dialog still closes on Start, so when a field is empty the player must open
                // it again.
                if (name.isEmpty() || aliasWord.isEmpty()) {
                    Toast.makeText(activity,
                        "Both name and alias word are required.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                beginRecording(name, aliasWord)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The dashboard is closed before recording starts, so the game screen is usable while commands
     * are captured.
     */
    private fun beginRecording(name: String, aliasWord: String) {
        // Close the dashboard so the player can use the game normally.
        dismiss()
        session.startRecording()
        // GameActivity gets a dedicated nav-style overlay.
        if (activity is GameActivity) {
            // GameActivity shows its own overlay, and its stop callback ends in the same
            // finishRecording() as the floating button.
            activity.showRecordingOverlay(name) { finishRecording(name, aliasWord) }
            return
        }
        // Any other activity gets a floating STOP button attached to
        // android.R.id.content.
        showFloatingStopButton(name) { finishRecording(name, aliasWord) }
    }

    /**
     * Floating semi-transparent STOP button. Visible even after the player
     * closes the dashboard so they know they're recording. Tapping it removes
     * the button and runs [onStop].
     *
     * Tagged with [OVERLAY_TAG] so a stale overlay can be detected and removed
     * before a fresh one is added.
     */
    private fun showFloatingStopButton(aliasName: String, onStop: () -> Unit) {
        // Without a content root, no STOP control is added.
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Remove any stale overlay before adding a new one.
        removeFloatingStopButton(root)
        // A fixed 64dp box makes the STOP button a circle, because the oval background fills the
        // whole box.
        val pillParams = LinearLayout.LayoutParams(dp(64), dp(64))
        val stop = TextView(activity).apply {
            text = "STOP"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(14), dp(14), dp(14))
            val bg = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(0xFFCC1F1F.toInt())   // warning red
                setStroke(dp(2), Color.WHITE)
            }
            background = bg
            isClickable = true; isFocusable = true
            // The overlay is removed before onStop runs, so it is gone even if saving fails.
            setOnClickListener {
                removeFloatingStopButton(root)
                onStop()
            }
        }
        val label = TextView(activity).apply {
            text = "Recording \"$aliasName\" — tap STOP →"
            setTextColor(Th.textBright)
            textSize = 12f
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setBackgroundColor(0xCC000000.toInt())
        }
        // Horizontal pill: label on the left, big STOP circle on the right.
        val wrap = LinearLayout(activity).apply {
            tag = OVERLAY_TAG
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            elevation = dp(12).toFloat()
            addView(label)
            pillParams.marginStart = dp(8)
            addView(stop, pillParams)
        }
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            // Pinned to the top-right edge, 35% of the screen height down.
            gravity = Gravity.TOP or Gravity.END
            // The offset comes from the screen height: on a 2400-pixel-tall screen the pill sits
            // 840 pixels from the top.
            topMargin = (activity.resources.displayMetrics.heightPixels * 0.35f).toInt()
            marginEnd = dp(8)
        }
        root.addView(wrap, lp)
    }

    /** Pop any prior overlay out of the tree before installing a new instance. */
    private fun removeFloatingStopButton(root: ViewGroup) {
        // Walks from the end so each removal does not shift the index of a child not yet checked.
        for (i in root.childCount - 1 downTo 0) {
            val v = root.getChildAt(i)
            if (v.tag == OVERLAY_TAG) root.removeViewAt(i)
        }
    }

    private fun finishRecording(name: String, aliasWord: String) {
        // Removes the floating overlay here as well; on the GameActivity path no child carries the
        // tag, so nothing is removed.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        if (root != null) removeFloatingStopButton(root)
        val captured = session.stopRecording()
        // An empty capture saves nothing, neither an alias nor a pin.
        if (captured.isEmpty()) {
            Toast.makeText(activity, "Nothing was recorded — alias not saved.",
                Toast.LENGTH_SHORT).show()
            return
        }
        val newAlias = Alias(
            name = name,
            alias = aliasWord,
            commands = captured.joinToString("\n"),
            enabled = true,
        )
        session.scriptEngine.data.aliases.add(newAlias)
        // Persist immediately so the alias survives an app close.
        ScriptStore.save(session.charName, session.scriptEngine.data,
            session.persistenceKeySuffix())
        // Ids of deleted aliases are dropped first, so they do not take a free slot.
        TravelAliasStore.save(activity, session.charName, session.persistenceKeySuffix(), livePins())
        val ok = TravelAliasStore.add(activity, session.charName,
            session.persistenceKeySuffix(), newAlias.id)
        // A false result from add is reported to the player as a full dashboard; the alias is kept
        // in either case.
        if (ok) {
            Toast.makeText(activity, "Recorded \"$name\" and pinned to dashboard.",
                Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity,
                "Saved \"$name\" (dashboard full; pin manually to add).",
                Toast.LENGTH_LONG).show()
        }
        // Redraws the body with the new pin even though the dashboard was dismissed when recording
        // began.
        rebuild()
    }

    // ── View helpers ─────────────────────────────────────────────────────────

    private fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).toInt()

    /**
     * Zero width with weight 1 shares the row equally among the three tiles, each 56dp tall.
     */
    private fun tileLp(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        0, dp(56), 1f
    ).apply { marginStart = dp(3); marginEnd = dp(3) }

    /**
     * Zero width with weight 1 gives the two action buttons equal halves of the row.
     */
    private fun halfWidthLp(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
    ).apply { marginStart = dp(4); marginEnd = dp(4) }

    private companion object {
        /** Marker tag on the floating STOP overlay so it can be found and removed
         *  between recording sessions. */
        const val OVERLAY_TAG = "ck_recording_stop_overlay"
    }
}
