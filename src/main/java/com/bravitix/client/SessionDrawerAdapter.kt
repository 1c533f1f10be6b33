package com.bravitix.client

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter for the session drawer.
 *
 * Each row shows (left to right):
 *   ● status dot  •  character name (bold while active)  •  host:port
 *                                                          [✕ close button]
 *
 * Reads the session list from SessionManager.getSessions() on every bind.
 */
class SessionDrawerAdapter(
    private val getActiveIndex: () -> Int,
    private val onSwitch: (sessionIndex: Int) -> Unit,
    private val onClose:  (sessionIndex: Int) -> Unit
) : RecyclerView.Adapter<SessionDrawerAdapter.SessionViewHolder>() {

    /** Always read the live session list from SessionManager (defensive copy). */
    private val sessions: List<GameSession> get() = SessionManager.getSessions()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder =
        SessionViewHolder(parent)

    /**
     * getItemCount and this method each take their own snapshot, so the list can shrink in
     * between. Out-of-range positions are skipped, and any exception is logged and swallowed so
     * one bad row cannot crash the drawer.
     */
    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        try {
            val sessionList = sessions
            if (position in sessionList.indices) {
                holder.bind(position, sessionList[position])
            }
        } catch (e: Exception) {
            android.util.Log.e("SessionDrawerAdapter",
                "Exception in onBindViewHolder($position)", e)
        }
    }

    /**
     * This is a fresh copy on every call, so the count can differ from the list seen in
     * onBindViewHolder.
     */
    override fun getItemCount(): Int = sessions.size

    inner class SessionViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false))
    {
        private val statusDot:    TextView = itemView.findViewById(R.id.tv_status_dot)
        private val nameView:     TextView = itemView.findViewById(R.id.tv_session_name)
        private val hostPortView: TextView = itemView.findViewById(R.id.tv_host_port)
        private val closeBtn:     Button   = itemView.findViewById(R.id.btn_session_close)

        /**
         * The click listeners capture index at bind time. After a close renumbers sessions, rows
         * must be rebound so that index again points at the right session.
         */
        fun bind(index: Int, session: GameSession) {
            try {
                // The active index is read per bind. When it changes, both the old and the new
                // active rows need rebinding to update their styling.
                val isActive = index == getActiveIndex()

                // Status dot: green = connected, muted red = disconnected
                statusDot.setTextColor(
                    if (session.connection.isDisconnected) 0xFFCC4444.toInt()
                    else                                     0xFF22DD22.toInt()
                )

                // Name: gold + bold while this session is active
                nameView.text = session.charName
                // Both branches set colour and style because holders are recycled. Otherwise a
                // gold, bold row would leak into a reused view.
                nameView.setTextColor(
                    if (isActive) 0xFFD4AF37.toInt() else 0xFFF1F1F1.toInt()
                )
                nameView.setTypeface(null, if (isActive) Typeface.BOLD else Typeface.NORMAL)

                // host:port — always grey
                hostPortView.text = "${session.host}:${session.port}"
                hostPortView.setTextColor(Color.parseColor("#888888"))

                // Tap row → switch to this session
                itemView.setOnClickListener { onSwitch(index) }

                // Tap close button → close this session
                closeBtn.setOnClickListener { onClose(index) }
            } catch (e: Exception) {
                android.util.Log.e("SessionDrawerAdapter",
                    "CRITICAL: Exception in bind($index)", e)
                // The exception is logged here, then rethrown to onBindViewHolder, which logs it
                // again and swallows it.
                throw e
            }
        }
    }
}
