package com.bravitix.client

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Chat popup for an arbitrary channel (Auction, Quest, OOC, Clan, Raid, Newbie, Imm,
 * Gauntlet, Info, Event).
 */
class ChannelChatPopup(
    private val activity: Activity,
    private val session: GameSession,
    private val channel: String
) {
    companion object {
        // Steady refresh interval while the popup is open.
        private const val POLL_INTERVAL_MS = 100L
        private val POST_SEND_REFRESH_MS = longArrayOf(50L, 150L, 300L, 600L)
    }

    private var dialog: Dialog? = null
    private lateinit var recycler: RecyclerView
    private lateinit var adapter: ChatBubbleAdapter

    // Number of channel log entries already shown in the popup.
    private var lastSeenCount = 0
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 100 ms until the dismiss listener removes it. Ticks where the log
     * size is unchanged return early.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            refreshIfChanged()
            pollHandler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }
    // Prefix prepended to outgoing messages.
    private var currentPrefix: String = ""
    private val channelPrefixes = mapOf(
        "Chat" to "chat",
        "Gauntlet" to "",
        "Info" to "",
        "Event" to "",
        "Group" to "gtell",
        "Newbie" to "newbie",
        "Auction" to "bid",
        "Quest" to "qchat",
        "Raid" to "raid",
        "Say" to "say",
        "Clan" to "clantalk",
        "OOC" to "ooc",
        "Tell" to "tell",
        "Imm" to "wiznet",
    )

    fun show() {
        val d = Dialog(activity)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(R.layout.dialog_channel_chat)
        d.setCancelable(true)
        d.setCanceledOnTouchOutside(true)

        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val dm = activity.resources.displayMetrics
            // 92% of screen width by 75% of height. For example, 1080x2400 gives 993x1800.
            setLayout((dm.widthPixels * 0.92f).toInt(), (dm.heightPixels * 0.75f).toInt())
            val lp = attributes
            lp.windowAnimations = R.style.ChannelChatDialogAnim
            lp.dimAmount = 0.45f
            attributes = lp
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }

        val title = d.findViewById<TextView>(R.id.cc_title)
        val closeBtn = d.findViewById<ImageButton>(R.id.cc_close)
        val prefixLabel = d.findViewById<TextView>(R.id.cc_prefix)
        val input = d.findViewById<EditText>(R.id.cc_input)
        val sendBtn = d.findViewById<Button>(R.id.cc_send)
        recycler = d.findViewById(R.id.cc_recycler)

        // OOC, Group, Say and Imm offer a "send a tell to this player" confirm when a
        // sender is tapped; all other channels leave the callback unset.
        val onSenderTap: ((String, View) -> Unit)? =
            if (channel in setOf("OOC", "Group", "Say", "Imm")) ({ name, anchor -> showSendTellConfirm(name, anchor) }) else null
        // Offered on every channel. After a colour change, all bubbles are rebound so existing
        // messages pick up the new colour.
        val onColorDotTap: ((String, View) -> Unit)? = { name, _ ->
            SpeakerColorPickerDialog.show(activity, session.host, name) {
                adapter.notifyDataSetChanged()
            }
        }
        adapter = ChatBubbleAdapter(activity, session.host, onSenderTap, onColorDotTap)
        // Bottom-anchored: newest messages sit at the bottom.
        recycler.layoutManager = LinearLayoutManager(activity).also { it.stackFromEnd = true }
        recycler.adapter = adapter

        title.text = displayName(channel)
        closeBtn.setOnClickListener { d.dismiss() }

        // Channels with no prefix (none set in the prefs, and missing from the map or mapped to "")
        // become read-only: input and send are disabled.
        currentPrefix = prefixFor(channel)
        if (currentPrefix.isEmpty()) {
            prefixLabel.text = "—"
            input.isEnabled = false
            input.hint = "read-only channel"
            sendBtn.isEnabled = false
        } else {
            prefixLabel.text = currentPrefix
        }

        // For multi-prefix channels (currently just Auction: "bid" + "auction"), let
        // the user pick which prefix to use before typing.
        val alts = prefixAlternatives(channel)
        if (alts.size >= 2) {
            prefixLabel.text = "$currentPrefix ▾"
            prefixLabel.setOnClickListener { anchor ->
                val popup = PopupMenu(activity, anchor)
                // The menu item id is the index into alts, which the click handler uses to look
                // the prefix up.
                alts.forEachIndexed { i, p -> popup.menu.add(0, i, i, p) }
                popup.setOnMenuItemClickListener { item ->
                    currentPrefix = alts[item.itemId]
                    prefixLabel.text = "$currentPrefix ▾"
                    true
                }
                popup.show()
            }
        }

        // Whitespace-only input is not sent. For example, prefix "bid" and text "100" go out as
        // "bid 100\r\n".
        fun send() {
            val text = input.text.toString().trim()
            if (text.isEmpty()) return
            val full = if (currentPrefix.isEmpty()) text else "$currentPrefix $text"
            session.send("$full\r\n")
            input.text.clear()
            // Staggered refreshes at 50/150/300/600ms in addition to the steady
            // poll, so the server's echo shows up quickly.
            for (delay in POST_SEND_REFRESH_MS) {
                pollHandler.postDelayed({ refreshIfChanged() }, delay)
            }
            DiagnosticLogger.log("ChannelChatPopup",
                "send → $channel: $text (poll kicks scheduled)")
        }
        sendBtn.setOnClickListener { send() }
        input.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEND) { send(); true } else false
        }

        // loadMessages sets lastSeenCount before polling starts, so the first tick does not append
        // the loaded messages a second time.
        d.setOnShowListener {
            // Load messages first (loadMessages posts the scroll to the last
            // item), then mark seen + start polling.
            loadMessages()
            markChannelSeen()
            pollHandler.post(pollRunnable)
        }
        // Fires for the close button, back, and outside taps alike, so polling always stops here.
        d.setOnDismissListener {
            // Also drops the refreshes a send scheduled, so none runs after the popup closes.
            pollHandler.removeCallbacksAndMessages(null)
            // Mark seen on close too, in case messages arrived after the
            // last poll tick.
            markChannelSeen()
            // Refresh the chat icon badge when hosted by GameActivity.
            (activity as? GameActivity)?.refreshChatIconBadge()
        }

        d.show()
        dialog = d
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    fun isShowing() = dialog?.isShowing == true

    /** The send prefix for [ch]: the command prefix set in the channel prefs, else the built-in one. */
    fun prefixFor(ch: String): String =
        ChannelPrefs.load(session.charName, session.persistenceKeySuffix()).commandPrefixes[ch]?.takeIf { it.isNotBlank() }
            ?: channelPrefixes[ch].orEmpty()

    private fun loadMessages() {
        // The log is copied while holding its own lock, so iteration does not overlap writers that
        // take the same lock.
        val log = session.channelLogs[channel] ?: emptyList()
        val snap = synchronized(log) { log.toList() }
        val bubbles = snap.map { ChatMessageParser.parse(it, channel) }
        adapter.setAll(bubbles)
        lastSeenCount = snap.size
        if (bubbles.isNotEmpty()) {
            // Posted so the scroll runs after the recycler has laid out the new items.
            recycler.post { recycler.scrollToPosition(bubbles.size - 1) }
        }
    }

    /**
     * Called every tick: if the channel log's size changed since lastSeenCount,
     * append just the new messages and snap the recycler to bottom. If the list
     * shrank, fall back to a full reload.
     */
    private fun refreshIfChanged() {
        val log = session.channelLogs[channel] ?: return
        val snap = synchronized(log) { log.toList() }
        val size = snap.size
        // Size is the only change signal.
        if (size == lastSeenCount) return
        if (size > lastSeenCount) {
            // For example, with lastSeenCount 10 and size 13, entries 10 to 12 are parsed and
            // appended.
            val appended = snap.subList(lastSeenCount, size)
                .map { ChatMessageParser.parse(it, channel) }
            adapter.appendAll(appended)
            DiagnosticLogger.log("ChannelChatPopup",
                "refresh $channel: +${appended.size} (size $lastSeenCount → $size)")
        } else {
            // Log shrank: reload everything.
            val all = snap.map { ChatMessageParser.parse(it, channel) }
            adapter.setAll(all)
            DiagnosticLogger.log("ChannelChatPopup",
                "refresh $channel: full reload (size $lastSeenCount → $size)")
        }
        lastSeenCount = size
        // Keeps the seen count and the channel notification current while the popup is open.
        markChannelSeen()
        recycler.post {
            if (adapter.itemCount > 0) recycler.scrollToPosition(adapter.itemCount - 1)
        }
    }

    private fun markChannelSeen() {
        val log = session.channelLogs[channel] ?: return
        val size = synchronized(log) { log.size }
        // Stores a message count, not an index. It is keyed by channel name within this session.
        session.channelSeen[channel] = size
        NotificationManager.clearChannelNotification(session.sessionIndex, channel)
    }

    /**
     * Dialog title. Custom channels carry a synthetic `custom_` prefix, which is
     * stripped for display; other channels pass through untouched.
     */
    private fun displayName(channel: String): String =
        if (channel.startsWith("custom_")) channel.removePrefix("custom_") else channel

    /**
     * Which send prefixes the popup offers for [channel]. Empty list means "use the
     * single fixed prefix from [channelPrefixes]"; any list with 2+ entries makes the
     * prefix a tap-to-select dropdown.
     */
    private fun prefixAlternatives(channel: String): List<String> = when (channel) {
        "Auction" -> listOf("bid", "auction")
        else -> emptyList()
    }

    /**
     * Small popup anchored above the tapped sender, asking whether to open the
     * 1:1 tell popup with that player.
     */
    private fun showSendTellConfirm(senderName: String, anchor: View) {
        val contentView = LayoutInflater.from(activity)
            .inflate(R.layout.popup_send_tell_confirm, null)
        contentView.findViewById<TextView>(R.id.stc_label).text = "Send $senderName a /tell?"
        // Focusable, so back and outside taps dismiss it.
        val popup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.isOutsideTouchable = true
        popup.elevation = 8f * anchor.resources.displayMetrics.density
        contentView.findViewById<Button>(R.id.stc_cancel).setOnClickListener { popup.dismiss() }
        contentView.findViewById<Button>(R.id.stc_send).setOnClickListener {
            popup.dismiss()
            session.tellSelectedPartner = senderName
            // The channel popup closes before the tell popup opens. tellSelectedPartner is set
            // first so the tell popup opens on that player.
            dismiss()
            TellChatPopup(activity, session).show()
        }
        // Measured with no constraints to get its natural height before it is shown, which the
        // offset below needs.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val gap = (4f * anchor.resources.displayMetrics.density).toInt()
        // showAsDropDown places the popup below the anchor. Shifting up by popup height, anchor
        // height and gap puts it above. For example, 120 px, 48 px and 8 px give -176.
        val yOff = -(contentView.measuredHeight + anchor.height + gap)
        popup.showAsDropDown(anchor, 0, yOff)
    }
}
