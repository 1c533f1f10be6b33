/*
 * Builds dialogs that turn a piece of selected output text into a trigger, alias, variable or
 * channel filter, pre-filling each form from the selection. Each public show function lays out a
 * vertical form with the private view helpers. On Save it reads and checks the fields, then hands
 * the values to a private commit function. The trigger, alias and variable commits change the
 * lists in session.scriptEngine.data in place and persist them with ScriptStore.save, keyed by
 * character name and session.persistenceKeySuffix(). The channel commit adds to
 * session.customChannels and calls session.saveSettings instead. onSaved and the success toast run
 * only when the commit returns true.
 */
package com.bravitix.client

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

/**
 * Dialogs that turn selected output text into a script item:
 *
 *   * Trigger — "When I see this text, do this" (send a command, show a notification,
 *     auto-reply with text, or store the text in a variable).
 *   * Alias — "When I type this keyword, send these commands".
 *   * Variable — "Save this text as @name".
 *   * Channel — "Make this string a separate chat tab" (pattern from the selection; the
 *     user names the channel tab).
 *
 * Each wizard asks the user to confirm the details, then persists the item via [ScriptStore]
 * (or the session settings for channels) and calls `onSaved` on success.
 */
object SelectionWizards {

    /** Open the Trigger maker pre-filled with [seedText] as the match pattern. */
    fun showTrigger(
        activity: GameActivity,
        session: GameSession,
        seedText: String,
        onSaved: () -> Unit,
    ) {
        // A blank or whitespace-only selection opens no dialog, so onSaved is never called; the
        // other three wizards use the same guard.
        if (seedText.isBlank()) return

        val ctx = activity
        val root = vbox(ctx)

        // Step 1 — what kind of trigger?
        root.addView(label(ctx, "When the MUD shows lines containing:", small = true))
        root.addView(seedPreview(ctx, seedText))
        root.addView(spacer(ctx, 12))

        root.addView(label(ctx, "Do this:", small = true))
        // Each view gets a generated id because the change listener and checkedRadioButtonId
        // identify options only by id; without distinct ids the branches below could not tell the
        // buttons apart.
        val actionGroup = RadioGroup(ctx).apply {
            orientation = RadioGroup.VERTICAL
            id = View.generateViewId()
        }
        // Checked by default so the starting layout, with the command field shown and the variable
        // field hidden, matches the selected option before the listener has fired.
        val rbCommand = RadioButton(ctx).apply {
            text = "Send a command to the MUD"; isChecked = true; id = View.generateViewId()
        }
        val rbNotify = RadioButton(ctx).apply {
            text = "Show me a notification"; id = View.generateViewId()
        }
        val rbAutoReply = RadioButton(ctx).apply {
            text = "Auto-reply with text"; id = View.generateViewId()
        }
        val rbVariable = RadioButton(ctx).apply {
            text = "Set a variable to the captured text"; id = View.generateViewId()
        }
        actionGroup.addView(rbCommand); actionGroup.addView(rbNotify)
        actionGroup.addView(rbAutoReply); actionGroup.addView(rbVariable)
        root.addView(actionGroup)

        // Step 2 — body that depends on the action.
        val commandField    = EditText(ctx).apply {
            // Example hint: a selection of "A Goblin" gives "e.g. kill a goblin"; take(40) caps
            // the echoed text at 40 characters.
            hint = "e.g. kill ${seedText.lowercase().take(40)}"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        val commandLabel    = label(ctx, "What command to send:", small = true)
        root.addView(spacer(ctx, 8))
        root.addView(commandLabel); root.addView(commandField)
        val varNameField    = EditText(ctx).apply {
            hint = "variable name (e.g. last_target)"
            // Pre-filled with the slugged selection, e.g. "Big Rat!" becomes "big_rat"; "target"
            // is used when nothing alphanumeric is left.
            setText(sanitizeName(seedText, fallback = "target"))
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            visibility = View.GONE
        }
        val varNameLabel    = label(ctx, "Save matched text into variable name:", small = true)
        varNameLabel.visibility = View.GONE
        root.addView(varNameLabel)
        root.addView(varNameField)

        // The listener only switches label text, hints and visibility, so field contents carry
        // over between options. The one exception is auto-reply, which empties commandField, so
        // text typed for a command is gone once that option is picked.
        actionGroup.setOnCheckedChangeListener { _, id ->
            when (id) {
                rbCommand.id -> {
                    commandLabel.text = "What command to send:"
                    commandLabel.visibility = View.VISIBLE; commandField.visibility = View.VISIBLE
                    commandField.hint = "e.g. kill ${seedText.lowercase().take(40)}"
                    varNameLabel.visibility = View.GONE; varNameField.visibility = View.GONE
                }
                rbAutoReply.id -> {
                    commandLabel.text = "What to send back:"
                    commandLabel.visibility = View.VISIBLE; commandField.visibility = View.VISIBLE
                    commandField.setText(""); commandField.hint = "e.g. hi back!"
                    varNameLabel.visibility = View.GONE; varNameField.visibility = View.GONE
                }
                rbVariable.id -> {
                    commandLabel.visibility = View.GONE; commandField.visibility = View.GONE
                    varNameLabel.visibility = View.VISIBLE; varNameField.visibility = View.VISIBLE
                }
                rbNotify.id -> {
                    commandLabel.visibility = View.GONE; commandField.visibility = View.GONE
                    varNameLabel.visibility = View.GONE; varNameField.visibility = View.GONE
                }
            }
        }

        AlertDialog.Builder(ctx)
            .setTitle("New trigger from selection")
            .setView(scroll(ctx, root))
            .setPositiveButton("Save") { _, _ ->
                val matchPattern = Regex.escape(seedText)
                // The name uses the raw, unescaped selection cut to 30 characters, e.g. "Auto: A
                // goblin arrives".
                val triggerName  = "Auto: ${seedText.take(30)}"
                // For command and auto-reply, trimmed empty text shows a toast and returns from
                // the click handler without saving. The else branch yields null, which also skips
                // saving, with no toast.
                val body = when {
                    actionGroup.checkedRadioButtonId == rbCommand.id ->
                        commandField.text.toString().trim()
                            .ifEmpty { Toast.makeText(activity, "Type a command to send, or pick a different action.", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                    actionGroup.checkedRadioButtonId == rbAutoReply.id ->
                        commandField.text.toString().trim()
                            .ifEmpty { Toast.makeText(activity, "Type the auto-reply text first.", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                    // Builds a "#var" command string: a name field of "Last Target" and selection
                    // "orc" give "#var last_target orc"; a name that slugs to nothing falls back
                    // to "match".
                    actionGroup.checkedRadioButtonId == rbVariable.id ->
                        "#var ${sanitizeName(varNameField.text.toString(), "match")} $seedText"
                    actionGroup.checkedRadioButtonId == rbNotify.id ->
                        "#note Matched: $seedText"
                    else -> null
                }
                // Success feedback and onSaved depend on commitTrigger returning true; a failed
                // save has already shown its own toast there.
                if (body != null && commitTrigger(activity, session, triggerName, matchPattern, body)) {
                    Toast.makeText(activity, "Trigger saved", Toast.LENGTH_SHORT).show()
                    onSaved()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Open the Alias maker pre-filled from [seedText]. */
    fun showAlias(activity: GameActivity, session: GameSession, seedText: String, onSaved: () -> Unit) {
        if (seedText.isBlank()) return

        val ctx = activity
        val root = vbox(ctx)

        root.addView(label(ctx, "When I type this keyword:", small = true))
        val nameField = EditText(ctx).apply {
            // Seeds the keyword with the first word of the selection, e.g. "Big rat" becomes
            // "big".
            setText(sanitizeKeyword(seedText))
            inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        root.addView(nameField)

        root.addView(spacer(ctx, 8))
        root.addView(label(ctx, "Send these commands (one per line):", small = true))
        val bodyField = EditText(ctx).apply {
            // Unlike the trigger hint, the default body uses the whole lowercased selection with
            // no length cap.
            setText("kill ${seedText.lowercase()}")
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
        }
        root.addView(bodyField)

        root.addView(spacer(ctx, 6))
        root.addView(label(ctx,
            "Tip: use \$1 \$2 \$* for arguments, @varname or @msdp.KEY for values.",
            small = true))

        AlertDialog.Builder(ctx)
            .setTitle("New alias from selection")
            .setView(scroll(ctx, root))
            .setPositiveButton("Save") { _, _ ->
                val keyword = nameField.text.toString().trim()
                val body    = bodyField.text.toString().trim()
                // The keyword is only trimmed and checked for blankness here, not passed through
                // sanitizeKeyword again, so whatever the user typed becomes the alias.
                if (keyword.isBlank()) {
                    Toast.makeText(activity, "Keyword is required", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                if (body.isBlank()) {
                    Toast.makeText(activity, "Command body is required", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                // The keyword doubles as the alias name.
                if (commitAlias(activity, session, keyword, keyword, body)) {
                    Toast.makeText(activity, "Alias saved", Toast.LENGTH_SHORT).show()
                    onSaved()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Save [seedText] as a variable. */
    fun showVariable(activity: GameActivity, session: GameSession, seedText: String, onSaved: () -> Unit) {
        if (seedText.isBlank()) return

        val ctx = activity
        val root = vbox(ctx)

        root.addView(label(ctx, "Save the highlighted text as a variable.", small = true))
        root.addView(seedPreview(ctx, seedText))
        root.addView(spacer(ctx, 8))

        root.addView(label(ctx, "Variable name:", small = true))
        val nameField = EditText(ctx).apply {
            setText(sanitizeName(seedText, "var"))
            inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        root.addView(nameField)

        root.addView(spacer(ctx, 8))
        root.addView(label(ctx, "Value:", small = true))
        val valueField = EditText(ctx).apply {
            setText(seedText)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
            gravity = android.view.Gravity.TOP or android.view.Gravity.START
        }
        root.addView(valueField)
        root.addView(spacer(ctx, 6))
        root.addView(label(ctx,
            "Tip: the value can itself reference @msdp.KEY or @othervar — they'll resolve when used.",
            small = true))

        AlertDialog.Builder(ctx)
            .setTitle("New variable from selection")
            .setView(scroll(ctx, root))
            .setPositiveButton("Save") { _, _ ->
                val name = sanitizeName(nameField.text.toString(), "var")
                // The value is kept exactly as typed, without trimming, so leading or trailing
                // spaces and newlines are stored too.
                val value = valueField.text.toString()
                if (name.isBlank()) {
                    Toast.makeText(activity, "Variable name required", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                if (commitVariable(activity, session, name, value)) {
                    Toast.makeText(activity, "Variable @$name saved", Toast.LENGTH_SHORT).show()
                    onSaved()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Make a separate chat-tab channel matching the selected text. */
    fun showChannel(activity: GameActivity, session: GameSession, seedText: String, onSaved: () -> Unit) {
        if (seedText.isBlank()) return

        val ctx = activity
        val root = vbox(ctx)

        root.addView(label(ctx, "Make a channel filter for lines containing this text.", small = true))
        root.addView(seedPreview(ctx, seedText))
        root.addView(spacer(ctx, 8))

        root.addView(label(ctx, "Channel name (shows up as a chat tab):", small = true))
        val nameField = EditText(ctx).apply {
            setText(sanitizeName(seedText, "filter"))
            inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        root.addView(nameField)

        root.addView(spacer(ctx, 8))
        root.addView(label(ctx, "Pattern (the literal text or a regex):", small = true))
        val patternField = EditText(ctx).apply {
            // Default to a literal-safe escape(seedText) — the user can hand-tweak.
            setText(Regex.escape(seedText))
            inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        root.addView(patternField)
        root.addView(spacer(ctx, 6))
        root.addView(label(ctx,
            "Tip: the pattern is a regex — special characters above have been escaped automatically.",
            small = true))

        AlertDialog.Builder(ctx)
            .setTitle("New channel filter from selection")
            .setView(scroll(ctx, root))
            .setPositiveButton("Save") { _, _ ->
                val name = sanitizeName(nameField.text.toString(), "filter")
                val pattern = patternField.text.toString().trim()
                if (name.isBlank()) {
                    Toast.makeText(activity, "Channel name required", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                if (pattern.isBlank()) {
                    Toast.makeText(activity, "Pattern required", Toast.LENGTH_SHORT).show(); return@setPositiveButton
                }
                if (commitChannel(activity, session, name, pattern)) {
                    Toast.makeText(activity, "Channel filter saved", Toast.LENGTH_SHORT).show()
                    onSaved()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // -------------------------------- commits --------------------------------

    private fun commitTrigger(
        activity: GameActivity, session: GameSession,
        name: String, pattern: String, body: String,
    ): Boolean {
        // data is the engine's live object and is changed before saving. The change stays in
        // memory whatever save does; only commitChannel removes its addition when saving fails.
        val data = session.scriptEngine.data
        // A trigger is treated as existing only when its pattern string is exactly the same. A
        // match is removed and re-added as a copy, so it moves to the end of the list and keeps
        // its own caseSensitive value. New triggers are created case-insensitive.
        val existing = data.triggers.firstOrNull { it.pattern == pattern }
        if (existing != null) {
            data.triggers.remove(existing)
            data.triggers.add(existing.copy(name = name, commands = body, enabled = true, isRegex = true))
        } else {
            data.triggers.add(
                Trigger(
                    name = name, pattern = pattern, commands = body,
                    enabled = true, caseSensitive = false, isRegex = true,
                )
            )
        }
        // Any exception from the save becomes a long toast and a false result, which makes the
        // caller skip its success toast and onSaved.
        return try {
            ScriptStore.save(session.charName, data, session.persistenceKeySuffix())
            true
        } catch (e: Exception) {
            Toast.makeText(activity, "Couldn't save: ${e.message}", Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun commitAlias(
        activity: GameActivity, session: GameSession,
        name: String, keyword: String, body: String,
    ): Boolean {
        val data = session.scriptEngine.data
        // Aliases are matched on keyword ignoring case, so "Kr" replaces an existing "kr" and the
        // copy takes on the newly typed casing.
        val existing = data.aliases.firstOrNull { it.alias.equals(keyword, ignoreCase = true) }
        if (existing != null) {
            data.aliases.remove(existing)
            data.aliases.add(existing.copy(name = name, alias = keyword, commands = body, enabled = true))
        } else {
            data.aliases.add(Alias(name = name, alias = keyword, commands = body, enabled = true))
        }
        return try {
            ScriptStore.save(session.charName, data, session.persistenceKeySuffix())
            true
        } catch (e: Exception) {
            Toast.makeText(activity, "Couldn't save: ${e.message}", Toast.LENGTH_LONG).show()
            false
        }
    }

    private fun commitVariable(
        activity: GameActivity, session: GameSession,
        name: String, value: String,
    ): Boolean {
        val data = session.scriptEngine.data
        // Variables are matched on exact, case-sensitive name, unlike aliases; the name is already
        // slugged to lowercase by the caller.
        val existing = data.variables.firstOrNull { it.name == name }
        if (existing != null) {
            data.variables.remove(existing)
            data.variables.add(existing.copy(name = name, value = value))
        } else {
            data.variables.add(Variable(name = name, value = value))
        }
        return try {
            // sessionVars is written only after save returns, so when save throws, data.variables
            // holds the new entry but the session's in-memory value stays as it was.
            ScriptStore.save(session.charName, data, session.persistenceKeySuffix())
            // Also update the session's in-memory variables.
            session.sessionVars[name] = value
            true
        } catch (e: Exception) {
            Toast.makeText(activity, "Couldn't save: ${e.message}", Toast.LENGTH_LONG).show()
            false
        }
    }

    /**
     * Nothing is changed until three checks pass in order: the name is not already a custom
     * channel (ignoring case), not a reserved default channel name, and the pattern compiles. Only
     * then is the channel added, and that addition is undone if saving throws.
     */
    private fun commitChannel(
        activity: GameActivity, session: GameSession,
        name: String, pattern: String,
    ): Boolean {
        // Reject names already used by a custom or default channel.
        if (session.customChannels.any { it.name.equals(name, ignoreCase = true) }) {
            Toast.makeText(activity, "A channel called \"$name\" already exists", Toast.LENGTH_SHORT).show()
            return false
        }
        if (ChannelDetector.DEFAULT_CHANNEL_NAMES.any { it.equals(name, ignoreCase = true) }) {
            Toast.makeText(activity, "\"$name\" is a reserved default channel name", Toast.LENGTH_SHORT).show()
            return false
        }

        // Validate the regex before saving.
        try {
            // The compiled Regex is discarded; it is built only so an invalid pattern such as
            // "a(b" throws here, before any state changes.
            Regex(pattern, RegexOption.IGNORE_CASE)
        } catch (e: Exception) {
            Toast.makeText(activity, "Pattern is not a valid regex: ${e.message}", Toast.LENGTH_LONG).show()
            return false
        }

        val newChan = CustomChannel(name = name, patternString = pattern)
        // Added before saveSettings so the saved settings include it. The catch below removes it
        // again if saving or creating the log buffer throws.
        session.customChannels.add(newChan)
        return try {
            // The log buffer key is "custom_" plus the name, e.g. "custom_guild"; putIfAbsent
            // leaves any list already under that key untouched.
            session.saveSettings()
            // Make sure the log buffer for the new channel exists.
            session.channelLogs.putIfAbsent(
                "custom_" + newChan.name,
                Collections.synchronizedList(ArrayList())
            )
            true
        } catch (e: Exception) {
            Toast.makeText(activity, "Couldn't save: ${e.message}", Toast.LENGTH_LONG).show()
            session.customChannels.remove(newChan)
            false
        }
    }

    // ------------------------------- helpers ----------------------------------

    private fun vbox(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // Converts dp to pixels with the screen density: 16dp at density 2.0 gives 32px of side
        // padding, and 8dp gives 16px on top.
        val pad = (16 * ctx.resources.displayMetrics.density).toInt()
        setPadding(pad, (8 * ctx.resources.displayMetrics.density).toInt(), pad, 0)
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    private fun scroll(ctx: Context, child: View): View = ScrollView(ctx).apply {
        // isFillViewport stretches a short form to the dialog's height instead of leaving it at
        // its wrapped size.
        isFillViewport = true
        addView(child)
    }

    private fun label(ctx: Context, text: String, small: Boolean = false): TextView =
        TextView(ctx).apply {
            this.text = text
            // Small labels use 12sp and normal ones 14sp; every label takes its color from
            // Th.textDim.
            this.textSize = if (small) 12f else 14f
            this.setTextColor(Th.textDim)
        }

    private fun seedPreview(ctx: Context, text: String): TextView {
        val padPx = (4 * ctx.resources.displayMetrics.density).toInt()
        // Only the preview is shortened: a 200-character selection shows its first 120 characters
        // plus "…", while the wizards keep using the full text.
        val display = if (text.length > 120) text.take(120) + "…" else text
        return TextView(ctx).apply {
            this.text = display
            textSize = 14f
            setTextColor(Th.accent)
            setPadding(0, padPx, 0, padPx)
            typeface = Typeface.MONOSPACE
        }
    }

    private fun spacer(ctx: Context, dp: Int): View {
        // Height only, converted from dp: 12dp at density 3.0 gives a 36px gap across the full
        // width.
        val px = (dp * ctx.resources.displayMetrics.density).toInt()
        return View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px
            )
        }
    }

    /** Slug-ify a free-form string for variable / channel names. */
    private fun sanitizeName(raw: String, fallback: String): String {
        // Trims, lowercases with the root locale, turns each run of characters outside a-z and 0-9
        // into a single underscore, strips edge underscores, then keeps 24 characters. "  Hello,
        // World!! " becomes "hello_world". Because the cut comes after the strip, a long result
        // can still end in an underscore. Input with no ASCII letters or digits, e.g. "!!!", gives
        // the fallback.
        val cleaned = raw.trim()
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
            .take(24)
        return cleaned.ifEmpty { fallback }
    }

    /** Alias keywords should be a single word; strip whitespace and take the first token. */
    private fun sanitizeKeyword(raw: String): String =
        raw.trim().split(Regex("\\s+")).firstOrNull().orEmpty()
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_]"), "")
            .take(24)
            .ifEmpty { "myalias" }
}
