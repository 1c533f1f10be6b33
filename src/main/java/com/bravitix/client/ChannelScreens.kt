/*
 * Builds the channel dialogs and popups in code for one GameActivity, reading all channel state
 * from a GameSession. Channel prefs are loaded fresh from ChannelPrefs on each use, keyed by
 * character and persistence suffix and given the current custom channel keys, and saved back after
 * each change, so this class keeps no prefs copy. Unread counts are log length minus the channel's
 * seen count. Custom channels are keyed as custom_<name>; renaming or deleting one goes through
 * moveKey so the channel's logs, toggles, prefs and quick slot follow it. The last opened channel
 * popup and tell popup are kept so onMessage can tell whether one is showing.
 */
package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Collections
import kotlin.jvm.internal.Ref

/**
 * The game screen's channel screens: the channel list behind the chat icon (unread counts, opens
 * a channel's chat popup or the tell chat), the popups for `popupChannels`, custom channels
 * (add, edit with templates, delete, popup/notification toggles), channel prefs (order, shown,
 * counted as unread, send prefix, incoming pattern) and the quick channels of the command bar.
 */
class ChannelScreens(private val activity: GameActivity) {
    /**
     * The last popups made by open; the reference stays after dismissal, so callers check
     * isShowing, not null.
     */
    private var channelPopup: ChannelChatPopup? = null
    private var tellPopup: TellChatPopup? = null

    /**
     * The custom channel names are copied under the list's own lock, the same lock
     * editCustomChannel holds when it changes the list.
     */
    private fun prefs(s: GameSession) = ChannelPrefs.load(s.charName, s.persistenceKeySuffix(),
        synchronized(s.customChannels) { s.customChannels.map { "custom_${it.name}" } })

    /**
     * "custom_Guild" shows as "Guild"; keys without the prefix stay as they are.
     */
    private fun display(channel: String) = channel.removePrefix("custom_")

    /**
     * A log with 12 lines and a seen count of 9 gives 3; a channel with no seen entry counts every
     * line. A seen count above the log size clamps to 0, and a channel without a log has none.
     */
    private fun unreadOf(s: GameSession, channel: String): Int {
        val log = s.channelLogs[channel] ?: return 0
        return (synchronized(log) { log.size } - (s.channelSeen[channel] ?: 0)).coerceAtLeast(0)
    }

    /** Unread lines of the channels the prefs count (`tracked`): the chat icon's badge. */
    fun unread(s: GameSession): Int = prefs(s).tracked.sumOf { unreadOf(s, it) }

    /** A channel line arrived: refresh an open tell chat, or open the popup of a popup channel. */
    fun onMessage(s: GameSession, channel: String) {
        // A tell chat counts only while it is on screen.
        val tell = tellPopup?.takeIf { it.isShowing() }
        // A Tell line while the tell chat is open only refreshes that chat; no other popup is
        // opened.
        if (tell != null && channel == "Tell") return tell.refresh()
        // Auto-opening needs a popup channel and no tell chat or channel popup showing, so one
        // message never opens a popup over another.
        if (channel in s.popupChannels && tell == null && channelPopup?.isShowing() != true) {
            open(s, channel)
            // A popup that a message opened by itself closes after the session's popup fade.
            val close: () -> Unit = if (channel == "Tell") tellPopup!!::dismiss else channelPopup!!::dismiss
            // open has just assigned the matching field, so close points at the new popup; a fade
            // of 5 seconds posts the dismiss 5000 ms later.
            activity.mainHandler.postDelayed(close, s.popupFadeSeconds * 1000L)
        }
    }

    /** Open [channel]'s chat: the tell chat for "Tell", else the channel chat popup. */
    fun open(s: GameSession, channel: String) {
        // Each call makes a new popup and replaces the stored reference.
        if (channel == "Tell") tellPopup = TellChatPopup(activity, s).also { it.show() }
        else channelPopup = ChannelChatPopup(activity, s, channel).also { it.show() }
    }

    /** Show [key] in the channel list and count it in the badge (a channel the user just made). */
    fun makeVisible(s: GameSession, key: String) {
        val snap = prefs(s)
        // The key is added to both sets and saved at once, so the channel shows in the list and
        // counts in the badge.
        ChannelPrefs.save(s.charName, s.persistenceKeySuffix(), snap.copy(visible = snap.visible + key, tracked = snap.tracked + key))
    }

    // ── Channel list ───────────────────────────────────────────────────────

    fun showList(s: GameSession) {
        val snap = prefs(s)
        // Only channels in prefs order that are visible and already have a log are listed, so
        // hidden or unused channels stay out.
        val names = snap.order.filter { it in snap.visible && s.channelLogs.containsKey(it) }
        // A channel with 3 unread lines reads "Guild  (3)"; with none, just the name.
        val labels = names.map { n -> unreadOf(s, n).let { u -> if (u > 0) "${display(n)}  ($u)" else display(n) } }
        AlertDialog.Builder(activity)
            .setTitle("Channels")
            .setItems(labels.toTypedArray()) { _, i -> open(s, names[i]) }
            .setPositiveButton("Custom channels") { _, _ -> showCustomChannels(s) }
            .setNeutralButton("Settings") { _, _ -> showPrefs(s) }
            .setNegativeButton("Close", null)
            .show()
    }

    // ── Custom channels ────────────────────────────────────────────────────

    fun showCustomChannels(s: GameSession) {
        val root = vbox()
        val add = Button(activity).apply { text = "Add channel" }
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        root.addView(add); root.addView(list)
        // Rebuilds the adapter from a fresh copy of the list; runs after each save and delete so
        // the list matches the session.
        fun bind() {
            list.adapter = CustomChannelAdapter(
                synchronized(s.customChannels) { s.customChannels.toList() }, s.popupChannels, s.notifChannels,
                onEdit = { editCustomChannel(s, it) { bind() } },
                onDelete = { i -> if (i >= 0) { moveKey(s, "custom_${s.customChannels.removeAt(i).name}", null); s.saveSettings(); bind() } },
                onPopupToggle = { key, on -> s.setChannelFlag(s::popupChannels, key, on) },
                onNotifToggle = { key, on -> s.setChannelFlag(s::notifChannels, key, on) },
            )
        }
        bind()
        add.setOnClickListener { editCustomChannel(s, null) { bind() } }
        AlertDialog.Builder(activity).setTitle("Custom channels").setView(root).setNegativeButton("Close", null).show()
    }

    /** Add ([old] null) or edit a custom channel; a template builds the pattern from the name. */
    fun editCustomChannel(s: GameSession, old: CustomChannel?, onDone: () -> Unit) {
        val root = vbox()
        val etName = EditText(activity).apply { hint = "Channel name"; setText(old?.name.orEmpty()) }
        val etPattern = EditText(activity).apply { hint = "Pattern (regex)"; setText(old?.patternString.orEmpty()) }
        // Each template turns the name into a pattern; the first keeps the typed pattern. Name
        // "Guild" with "Starts with [Name:" gives ^\[Guild:.
        val templates = listOf<Pair<String, (String) -> String>>(
            "Pattern as typed" to { _ -> etPattern.text.toString() },
            "Starts with [Name:" to { n -> "^\\[${literal(n)}:" },
            "Starts with (Name)" to { n -> "^\\(${literal(n)}\\)" },
            "Starts with the name" to { n -> "^${literal(n)}" },
            "Contains the name" to { n -> literal(n) },
        )
        // Holds the chosen template index, shared by the spinner listener and the name watcher
        // below.
        val selected = Ref.IntRef()
        val spinner = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, templates.map { it.first })
        }
        spinner.onItemSelectedListener = TemplateSelectListener(selected, etName, etPattern, templates)
        etName.addTextChangedListener(TemplatePatternWatcher(etPattern, templates, selected))
        root.addView(etName); root.addView(spinner); root.addView(etPattern)

        AlertDialog.Builder(activity)
            .setTitle(if (old == null) "New channel" else "Edit channel")
            .setView(root)
            .setPositiveButton("Save") { _, _ ->
                val name = etName.text.toString().trim()
                val pattern = etPattern.text.toString().trim()
                // Editing copies the old channel so its id stays; a new channel gets a fresh
                // object.
                val channel = old?.copy(name = name, patternString = pattern) ?: CustomChannel(name = name, patternString = pattern)
                // Checks run in order and only the first failure is shown. Name clashes ignore
                // case and skip the channel's own id, so renaming "guild" to "Guild" passes.
                val error = when {
                    name.isEmpty() || channel.patternString.isEmpty() -> "Name and pattern are required"
                    s.customChannels.any { it.id != channel.id && it.name.equals(name, true) } -> "A channel called \"$name\" already exists"
                    ChannelDetector.DEFAULT_CHANNEL_NAMES.any { it.equals(name, true) } -> "\"$name\" is a reserved default channel name"
                    !channel.isValid() -> "Pattern is not a valid regex"
                    else -> null
                }
                if (error != null) { Toast.makeText(activity, error, Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                val key = "custom_$name"
                synchronized(s.customChannels) {
                    // Same id replaces the existing entry; otherwise the channel is appended.
                    val i = s.customChannels.indexOfFirst { it.id == channel.id }
                    if (i >= 0) s.customChannels[i] = channel else s.customChannels.add(channel)
                }
                // A renamed channel takes its lines, toggles and prefs to the new name.
                if (old != null && old.name != name) moveKey(s, "custom_${old.name}", key)
                // Saved after the move so the stored settings hold the moved toggles.
                s.saveSettings()
                // putIfAbsent keeps an existing log and seen count; a new key gets an empty
                // synchronized log and a count of 0.
                s.channelLogs.putIfAbsent(key, Collections.synchronizedList(ArrayList()))
                s.channelSeen.putIfAbsent(key, 0)
                // A new or renamed channel is always made visible and counted in the badge.
                makeVisible(s, key)
                onDone()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Moves what is kept under channel key [old] (log, seen count, popup and notification toggles,
     * channel prefs, quick channel slot, stored history) to [new], or drops it when [new] is null. The
     * caller saves the session's settings.
     */
    private fun moveKey(s: GameSession, old: String, new: String?) {
        // Each helper maps old to new, or drops old when new is null. For lists, order [custom_A,
        // Say, custom_B] with custom_A renamed to custom_B becomes [custom_B, Say], since distinct
        // removes the repeat.
        fun <T> MutableMap<String, T>.move() { remove(old)?.let { v -> if (new != null) put(new, v) } }
        fun Set<String>.moved() = if (old in this) this - old + listOfNotNull(new) else this
        fun Map<String, String>.moved() = entries.mapNotNull { (k, v) -> (if (k == old) new else k)?.let { it to v } }.toMap()
        fun List<String>.moved() = mapNotNull { if (it == old) new else it }.distinct()
        s.channelLogs.move(); s.channelSeen.move()
        // Stored history is written after the logs moved, so it follows the new key.
        s.persistChannelHistory()
        s.popupChannels = s.popupChannels.moved()
        s.notifChannels = s.notifChannels.moved()
        // Prefs are read after the caller changed s.customChannels, so the loaded snapshot already
        // knows the new set of custom keys.
        val p = prefs(s)
        ChannelPrefs.save(s.charName, s.persistenceKeySuffix(), p.copy(order = p.order.moved(), visible = p.visible.moved(),
            tracked = p.tracked.moved(), commandPrefixes = p.commandPrefixes.moved(), incomingPatterns = p.incomingPatterns.moved()))
        val quick = QuickChannelsStore.load(activity, s.charName, s.persistenceKeySuffix())
        // The quick channels are rewritten only when the old key is in one of their slots.
        if (old in quick) QuickChannelsStore.save(activity, s.charName, s.persistenceKeySuffix(), quick.moved())
    }

    /** [name] as regex text that matches it literally. */
    private fun literal(name: String) = name.replace(Regex("[\\\\^$.|?*+()\\[\\]{}]")) { "\\" + it.value }

    // ── Channel prefs ──────────────────────────────────────────────────────

    fun showPrefs(s: GameSession) {
        // The dialog edits these copies; nothing is stored unless Save is pressed.
        val snap = prefs(s)
        val order = snap.order.toMutableList()
        val visible = snap.visible.toMutableSet()
        val tracked = snap.tracked.toMutableSet()
        val prefixes = snap.commandPrefixes.toMutableMap()
        val patterns = snap.incomingPatterns.toMutableMap()
        val rows = vbox()
        fun render() {
            rows.removeAllViews()
            // Every reorder rebuilds all rows, so the captured index i always matches the row's
            // position.
            order.forEachIndexed { i, name ->
                val v = LayoutInflater.from(activity).inflate(R.layout.item_channel_pref, rows, false)
                v.findViewById<TextView>(R.id.cp_name).text = display(name)
                for ((id, set) in listOf(R.id.cp_visible to visible, R.id.cp_tracked to tracked)) {
                    v.findViewById<CheckBox>(id).apply {
                        isChecked = name in set
                        // Ticking only changes the local sets; they are saved with the rest on
                        // Save.
                        setOnCheckedChangeListener { _, on -> if (on) set += name else set -= name }
                    }
                }
                for ((id, map, hint) in listOf(Triple(R.id.cp_prefix, prefixes, "send prefix"),
                        Triple(R.id.cp_pattern, patterns, ChannelDetector.getPattern(name) ?: "incoming pattern"))) {
                    v.findViewById<EditText>(id).apply {
                        this.hint = hint
                        setText(map[name].orEmpty())
                        addTextChangedListener(object : android.text.TextWatcher {
                            override fun beforeTextChanged(t: CharSequence?, a: Int, b: Int, c: Int) {}
                            override fun onTextChanged(t: CharSequence?, a: Int, b: Int, c: Int) {}
                            // Each edit stores the trimmed text; blank values are filtered out on
                            // Save.
                            override fun afterTextChanged(t: android.text.Editable?) { map[name] = t.toString().trim() }
                        })
                    }
                }
                // Up on the first row and down on the last do nothing.
                v.findViewById<View>(R.id.cp_up).setOnClickListener { if (i > 0) { Collections.swap(order, i, i - 1); render() } }
                v.findViewById<View>(R.id.cp_down).setOnClickListener { if (i < order.size - 1) { Collections.swap(order, i, i + 1); render() } }
                rows.addView(v)
            }
        }
        render()
        AlertDialog.Builder(activity)
            .setTitle("Channel settings")
            .setView(ScrollView(activity).apply { addView(rows) })
            .setPositiveButton("Save") { _, _ ->
                val out = ChannelPrefs.Snapshot(order, visible, tracked,
                    prefixes.filterValues { it.isNotBlank() }, patterns.filterValues { it.isNotBlank() })
                ChannelPrefs.save(s.charName, s.persistenceKeySuffix(), out)
                // The session uses the new incoming patterns at once, without waiting for a
                // reload.
                s.incomingPatterns = out.incomingPatterns
                // Visible or counted channels may have changed, so the badge is counted again.
                activity.refreshChatIconBadge()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Quick channels ─────────────────────────────────────────────────────

    /**
     * The quick channel bubbles above the command bar: a tap sends the typed text on that channel
     * (with its prefix), or opens the channel when nothing is typed; a long press puts another
     * channel in that slot.
     */
    fun showQuickChannels(s: GameSession, command: EditText, anchor: View) {
        // Inflated without a parent because the popup window is its root.
        val row = LayoutInflater.from(activity).inflate(R.layout.popup_quick_channels, null) as LinearLayout
        val popup = PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        val pad = (8 * activity.resources.displayMetrics.density).toInt()
        // One bubble per stored slot; the index is the slot a long press replaces.
        QuickChannelsStore.load(activity, s.charName, s.persistenceKeySuffix()).forEachIndexed { slot, channel ->
            row.addView(TextView(activity).apply {
                text = display(channel)
                setTextColor(Th.textBright)
                setBackgroundResource(R.drawable.bg_quick_bubble)
                setPadding(pad * 2, pad, pad * 2, pad)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = pad }
                setOnClickListener {
                    popup.dismiss()
                    val text = command.text.toString().trim()
                    // With an empty command line the bubble just opens the channel's chat.
                    if (text.isEmpty()) return@setOnClickListener open(s, channel)
                    // The prefix comes from a ChannelChatPopup that is created only to look it up
                    // and is never shown; an empty prefix means the channel cannot be sent to.
                    val prefix = ChannelChatPopup(activity, s, channel).prefixFor(channel)
                    if (prefix.isEmpty()) {
                        Toast.makeText(activity, "${display(channel)} is read-only", Toast.LENGTH_SHORT).show()
                    } else {
                        // Prefix "gt" with text "hello" sends "gt hello" followed by CR LF, then
                        // clears the command line.
                        s.send("$prefix $text\r\n")
                        command.setText("")
                    }
                }
                setOnLongClickListener {
                    popup.dismiss()
                    // The picker offers every channel in prefs order, hidden ones included.
                    val all = prefs(s).order
                    AlertDialog.Builder(activity)
                        .setTitle("Quick channel ${slot + 1}")
                        .setItems(all.map(::display).toTypedArray()) { _, i ->
                            QuickChannelsStore.replaceSlot(activity, s.charName, s.persistenceKeySuffix(), slot, all[i])
                        }
                        .show()
                    // Returning true consumes the long press so the click handler does not fire as
                    // well.
                    true
                }
            })
        }
        // The row is measured before showing because the offset needs its height: a 60 px row over
        // a 100 px anchor gives y -160, so the bubbles sit just above the anchor.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        popup.showAsDropDown(anchor, 0, -(row.measuredHeight + anchor.height))
    }

    private fun vbox() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // 12 dp on the sides, half that on top, none at the bottom.
        val pad = (12 * activity.resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, 0)
    }
}
