/*
 * Shows a dialog for private tells, with one session's tell partners as a row of clickable names
 * above the conversation with the selected partner. show() inflates the layout, fills the lateinit
 * views and wires the buttons, then calls select(); so select() and refresh() must not run before
 * show(). select() saves the old partner's draft, loads the new one and calls refresh(). refresh()
 * rebuilds the partner row and the message list from the shared "Tell" log and records what has
 * been seen. Partners, hidden names, drafts, seen counts and the selected partner all live in the
 * session, so they outlast the dialog.
 */
package com.bravitix.client

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * One-to-one tell chat: the session's tell partners along the top (newest first, hidden ones
 * left out, each with its unread count), the conversation with the selected partner from the
 * "Tell" channel log, and a draft kept per partner. Sending writes `tell <partner> <text>`.
 */
class TellChatPopup(private val activity: Activity, private val session: GameSession) {
    /**
     * Null until show() runs, so isShowing() is false before then.
     */
    private var dialog: Dialog? = null
    private lateinit var adapter: ChatBubbleAdapter
    private lateinit var recycler: RecyclerView
    private lateinit var partnersRow: LinearLayout
    private lateinit var empty: TextView
    private lateinit var input: EditText
    /**
     * Null means no conversation is open: refresh() then shows the empty view and disables the
     * input.
     */
    private var partner: String? = null

    fun isShowing() = dialog?.isShowing == true

    fun show() {
        val d = Dialog(activity)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(R.layout.dialog_tell_chat)
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val dm = activity.resources.displayMetrics
            // The window is 92% of the screen width and 75% of its height; a 1080×2400 display
            // gives 993×1800 pixels.
            setLayout((dm.widthPixels * 0.92f).toInt(), (dm.heightPixels * 0.75f).toInt())
            attributes = attributes.also { it.windowAnimations = R.style.ChannelChatDialogAnim }
        }
        recycler = d.findViewById(R.id.tc_recycler)
        partnersRow = d.findViewById(R.id.tc_partners)
        empty = d.findViewById(R.id.tc_empty)
        input = d.findViewById(R.id.tc_input)
        // The colour picker's callback redraws every row so that a speaker's new colour appears in
        // the bubbles already shown.
        adapter = ChatBubbleAdapter(activity, session.host, null) { name, _ ->
            SpeakerColorPickerDialog.show(activity, session.host, name) { adapter.notifyDataSetChanged() }
        }
        // stackFromEnd keeps a short conversation at the bottom, next to the input.
        recycler.layoutManager = LinearLayoutManager(activity).also { it.stackFromEnd = true }
        recycler.adapter = adapter

        d.findViewById<View>(R.id.tc_close).setOnClickListener { d.dismiss() }
        d.findViewById<View>(R.id.tc_hide).setOnClickListener {
            val p = partner ?: return@setOnClickListener
            // The draft has to be saved here because partner is cleared next, and select()'s own
            // saveDraft() then returns without saving.
            saveDraft()
            session.tellHiddenPartners.add(p)
            partner = null
            select(partners().firstOrNull())
        }
        d.findViewById<View>(R.id.tc_send).setOnClickListener { send() }
        // Returns true, consuming the action, only for the Send key; any other editor action is
        // left to the default handling.
        input.setOnEditorActionListener { _, id, _ -> (id == EditorInfo.IME_ACTION_SEND).also { if (it) send() } }
        d.setOnDismissListener {
            // Keeps text typed into the input after the dialog closes; the badge is refreshed
            // because refresh() has changed the seen counts.
            saveDraft()
            (activity as? GameActivity)?.refreshChatIconBadge()
        }
        dialog = d
        d.show()
        // The remembered partner is used unless it has since been hidden, otherwise the first
        // listed partner, otherwise none.
        select(session.tellSelectedPartner?.takeIf { it !in session.tellHiddenPartners } ?: partners().firstOrNull())
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    /** Redraw partners and the conversation; everything shown counts as seen. */
    fun refresh() {
        val log = session.channelLogs["Tell"]
        // The whole Tell channel counts as read up to the log's current size; the size is read
        // under the log's lock, as everywhere else the log is read.
        session.channelSeen["Tell"] = log?.let { synchronized(it) { it.size } } ?: 0
        NotificationManager.clearChannelNotification(session.sessionIndex, "Tell")
        val p = partner
        val lines = p?.let { lines(it) }.orEmpty()
        // Only the open partner's lines are marked seen, so the other partners keep their unread
        // counts.
        if (p != null) session.tellSeenByPartner[p] = lines.size

        partnersRow.removeAllViews()
        for (name in partners()) {
            // With 7 lines for a partner and 4 seen it shows "name (3)"; a partner never opened
            // has no entry, so all of its lines count as unread.
            val unread = lines(name).size - (session.tellSeenByPartner[name] ?: 0)
            partnersRow.addView(TextView(activity).apply {
                text = if (unread > 0) "$name ($unread)" else name
                setPadding(24, 12, 24, 12)
                setTextColor(if (name == p) Th.accent else Th.textDim)
                setTypeface(null, if (name == p) Typeface.BOLD else Typeface.NORMAL)
                setOnClickListener { select(name) }
            })
        }
        empty.visibility = if (p == null) View.VISIBLE else View.GONE
        input.isEnabled = p != null
        input.hint = p?.let { "tell $it…" } ?: ""
        adapter.setAll(lines.map { ChatMessageParser.parse(it, "Tell") })
        // Posted so the scroll runs after the list has laid out the new items.
        if (lines.isNotEmpty()) recycler.post { recycler.scrollToPosition(lines.size - 1) }
    }

    private fun select(name: String?) {
        saveDraft()
        partner = name
        // Selecting null leaves the stored partner unchanged, so the choice survives a moment with
        // nothing selected.
        if (name != null) session.tellSelectedPartner = name
        // saveDraft() above ran while partner still named the old partner, so this text cannot
        // overwrite the old partner's draft.
        input.setText(name?.let { session.tellDrafts[it] }.orEmpty())
        refresh()
    }

    private fun saveDraft() {
        val p = partner ?: return
        val text = input.text.toString()
        // An empty input removes the entry, so the map holds only non-empty drafts.
        if (text.isEmpty()) session.tellDrafts.remove(p) else session.tellDrafts[p] = text
    }

    private fun send() {
        val p = partner ?: return
        // Whitespace-only input is not sent; the command is ended with CR LF.
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        session.send("tell $p $text\r\n")
        input.text.clear()
        session.tellDrafts.remove(p)
    }

    /** The session's partners minus hidden ones; a partner picked elsewhere comes first. */
    private fun partners(): List<String> {
        val list = synchronized(session.tellPartners) { session.tellPartners.toList() }
            .filter { it !in session.tellHiddenPartners }
        val picked = session.tellSelectedPartner
        // The picked partner is put first only when it is missing from the session's list and not
        // hidden; for example, a partner chosen elsewhere before any tell arrived.
        return if (picked == null || picked in list || picked in session.tellHiddenPartners) list else listOf(picked) + list
    }

    /** Tell log entries ("HH:mm line") with [name]. */
    private fun lines(name: String): List<String> {
        val log = session.channelLogs["Tell"] ?: return emptyList()
        // The log is copied under its lock and filtered outside it; substringAfter(' ') drops the
        // "HH:mm" stamp, and names are compared ignoring case.
        return synchronized(log) { log.toList() }
            .filter { TellPartner.extract(it.substringAfter(' ')).equals(name, ignoreCase = true) }
    }
}
