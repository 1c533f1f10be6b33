package com.bravitix.client

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChannelMessageAdapter : RecyclerView.Adapter<ChannelMessageAdapter.VH>() {
    private val messages = mutableListOf<String>()

    inner class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val tv = TextView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The ARGB literal is a Long in Kotlin because it exceeds Int.MAX_VALUE. toInt keeps
            // the same 32 bits, which make opaque near-white.
            setTextColor(0xFFF1F1F1.toInt())
            textSize = 12f
            typeface = Typeface.MONOSPACE
            // Padding values are raw pixels, not dp.
            setPadding(0, 2, 0, 2)
        }
        return VH(tv)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.tv.text = messages[position]
    }

    override fun getItemCount(): Int = messages.size

    /**
     * Copies into the adapter's own list, so later changes to msgs are not shown until this is
     * called again.
     */
    fun setMessages(msgs: List<String>) {
        messages.clear()
        messages.addAll(msgs)
        notifyDataSetChanged()
    }
}
