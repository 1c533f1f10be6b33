package com.bravitix.client

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Chat bubbles for the channel and tell popups. Own lines sit on the right, informational
 * lines (no speaker) use the plain system bubble. A speaker's name and dot take the colour
 * the user picked for them ([UserColorStore] override), else one of [PALETTE] assigned per host.
 */
class ChatBubbleAdapter(
    private val activity: Activity,
    private val host: String,
    private val onSenderTap: ((String, View) -> Unit)?,
    private val onColorDotTap: ((String, View) -> Unit)?
) : RecyclerView.Adapter<ChatBubbleAdapter.VH>() {

    companion object {
        val PALETTE = intArrayOf(
            0xFF6FB7FF.toInt(), 0xFFFF8A65.toInt(), 0xFF81C784.toInt(), 0xFFBA68C8.toInt(),
            0xFFFFD54F.toInt(), 0xFF4DD0E1.toInt(), 0xFFF06292.toInt(), 0xFFAED581.toInt(),
        )

        /** The colour [speaker]'s name is shown in on [host]. */
        fun speakerColor(host: String, speaker: String): Int =
            UserColorStore.getOverrideArgb(host, speaker)
                ?: PALETTE[UserColorStore.assign(host, speaker, PALETTE.size)]
    }

    private val items = mutableListOf<ChatMessage>()

    fun setAll(messages: List<ChatMessage>) {
        items.clear(); items.addAll(messages)
        notifyDataSetChanged()
    }

    fun appendAll(messages: List<ChatMessage>) {
        val start = items.size
        items.addAll(messages)
        notifyItemRangeInserted(start, messages.size)
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val row: LinearLayout = v.findViewById(R.id.chat_row)
        val bubble: View = v.findViewById(R.id.chat_bubble)
        val header: View = v.findViewById(R.id.chat_header)
        val dot: View = v.findViewById(R.id.chat_dot)
        val speaker: TextView = v.findViewById(R.id.chat_speaker)
        val time: TextView = v.findViewById(R.id.chat_time)
        val body: TextView = v.findViewById(R.id.chat_body)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(activity).inflate(R.layout.item_chat_bubble, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        holder.body.text = m.body
        holder.time.text = m.timestamp
        holder.row.gravity = if (m.isSelf) Gravity.END else Gravity.START
        val named = m.speaker.isNotBlank() && !m.isInformational
        holder.bubble.setBackgroundResource(if (named) R.drawable.bg_chat_bubble else R.drawable.bg_chat_bubble_system)
        holder.header.visibility = if (named || m.timestamp.isNotEmpty()) View.VISIBLE else View.GONE
        holder.speaker.visibility = if (named) View.VISIBLE else View.GONE
        holder.dot.visibility = if (named) View.VISIBLE else View.GONE
        holder.speaker.setOnClickListener(null)
        holder.dot.setOnClickListener(null)
        if (!named) return
        val color = speakerColor(host, m.speaker)
        holder.speaker.text = m.speaker
        holder.speaker.setTextColor(color)
        holder.dot.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
        // Own lines carry "You": nobody to send a tell to.
        if (!m.isSelf) onSenderTap?.let { tap -> holder.speaker.setOnClickListener { tap(m.speaker, it) } }
        onColorDotTap?.let { tap -> holder.dot.setOnClickListener { tap(m.speaker, it) } }
    }

    override fun getItemCount(): Int = items.size
}
