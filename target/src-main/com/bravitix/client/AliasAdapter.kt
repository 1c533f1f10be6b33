package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * The onDelete and onToggle callbacks get indices into this same items list, found by id when the
 * user taps.
 */
class AliasAdapter(
    val items: List<Alias>,
    val onEdit: (Alias) -> Unit,
    val onDelete: (Int) -> Unit,
    val onToggle: (Int, Boolean) -> Unit
) : RecyclerView.Adapter<AliasAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tv_name)
        val swEnabled: Switch = v.findViewById(R.id.sw_enabled)
        val btnEdit: Button = v.findViewById(R.id.btn_edit)
        val btnDelete: Button = v.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_alias, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val alias = items[position]
        holder.tvName.text = alias.name
        // The listener is cleared first because a recycled holder still carries the previous
        // alias's listener. Setting isChecked with it attached would fire onToggle for the wrong
        // row.
        holder.swEnabled.setOnCheckedChangeListener(null)
        holder.swEnabled.isChecked = alias.enabled
        holder.swEnabled.setOnCheckedChangeListener { _, checked ->
            // Look the position up by id at click time rather than using the
            // bind-time `position`, which goes stale once the list changes.
            val currentPos = items.indexOfFirst { it.id == alias.id }
            // If the alias is no longer in items, indexOfFirst returns -1 and the event is
            // dropped.
            currentPos.takeIf { it >= 0 }?.let { onToggle(it, checked) }
        }
        // Edit passes the bound Alias object itself, so it needs no position lookup.
        holder.btnEdit.setOnClickListener { onEdit(alias) }
        holder.btnDelete.setOnClickListener {
            // Same reason as the toggle lambda above — looked-up position so
            // delete still finds the right entry after a prior delete.
            val currentPos = items.indexOfFirst { it.id == alias.id }
            currentPos.takeIf { it >= 0 }?.let { onDelete(it) }
        }
    }

    override fun getItemCount() = items.size
}
