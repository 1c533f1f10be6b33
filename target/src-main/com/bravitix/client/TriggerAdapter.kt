package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class TriggerAdapter(
    val items: List<Trigger>,
    val onEdit: (Trigger) -> Unit,
    val onDelete: (Int) -> Unit,
    val onToggle: (Int, Boolean) -> Unit
) : RecyclerView.Adapter<TriggerAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tv_name)
        val swEnabled: Switch = v.findViewById(R.id.sw_enabled)
        val btnEdit: Button = v.findViewById(R.id.btn_edit)
        val btnDelete: Button = v.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_trigger, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val trigger = items[position]
        holder.tvName.text = trigger.name
        // Detach the old listener first, so setting isChecked on a recycled row can't fire
        // onToggle for another trigger.
        holder.swEnabled.setOnCheckedChangeListener(null)
        holder.swEnabled.isChecked = trigger.enabled
        // The index is looked up by id at click time, because the bound position may be stale
        // after removals; a missing id is ignored.
        holder.swEnabled.setOnCheckedChangeListener { _, isChecked ->
            val pos = items.indexOfFirst { it.id == trigger.id }
            if (pos >= 0) onToggle(pos, isChecked)
        }
        holder.btnEdit.setOnClickListener {
            onEdit(trigger)
        }
        // Same id lookup as the switch, so deletions target the current index.
        holder.btnDelete.setOnClickListener {
            val pos = items.indexOfFirst { it.id == trigger.id }
            if (pos >= 0) onDelete(pos)
        }
    }

    override fun getItemCount(): Int = items.size
}
