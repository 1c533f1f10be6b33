package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter reads items directly, so the caller must notify it after changing the list. onDelete
 * receives an index, not a timer.
 */
class TimerAdapter(
    val items: List<Timer>,
    val isRunning: (String) -> Boolean,
    val onStartStop: (Timer) -> Unit,
    val onEdit: (Timer) -> Unit,
    val onDelete: (Int) -> Unit
) : RecyclerView.Adapter<TimerAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView      = v.findViewById(R.id.tv_name)
        val tvInterval: TextView  = v.findViewById(R.id.tv_interval)
        val btnStartStop: Button  = v.findViewById(R.id.btn_startstop)
        val btnEdit: Button       = v.findViewById(R.id.btn_edit)
        val btnDelete: Button     = v.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_timer, parent, false))

    /**
     * The timer is captured at bind time, while its position can shift after later removals.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val timer = items[position]
        holder.tvName.text = timer.name
        // Only the exact string "repeat" shows as repeating; any other type shows as one-shot.
        holder.tvInterval.text = if (timer.type == "repeat") "every ${timer.intervalSec}s (repeat)"
                                 else "once after ${timer.intervalSec}s"
        // The label reflects isRunning only when the row is bound, so it stays stale until
        // rebound.
        holder.btnStartStop.text = if (isRunning(timer.id)) "Stop" else "Start"
        holder.btnStartStop.setOnClickListener { onStartStop(timer) }
        holder.btnEdit.setOnClickListener { onEdit(timer) }
        // Look up the current index by id; skip if the timer is no longer in the list
        holder.btnDelete.setOnClickListener {
            items.indexOfFirst { it.id == timer.id }.takeIf { it >= 0 }?.let { onDelete(it) }
        }
    }

    override fun getItemCount() = items.size
}
