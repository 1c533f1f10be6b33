package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class VariableAdapter(
    val items: List<Variable>,
    var onEdit: (Variable) -> Unit = {},
    var onDelete: (Int) -> Unit = {}
) : RecyclerView.Adapter<VariableAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tv_name)
        val tvValue: TextView = v.findViewById(R.id.tv_value)
        val btnEdit: Button = v.findViewById(R.id.btn_edit)
        val btnDelete: Button = v.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_variable, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvName.text = item.name
        holder.tvValue.text = item.value
        // Captures the item bound here, so edit receives that object even if rows shift later.
        holder.btnEdit.setOnClickListener { onEdit(item) }
        // The position is read at click time, so it reflects earlier removals; it can be
        // RecyclerView.NO_POSITION (-1) while the row is detached or a layout is pending.
        holder.btnDelete.setOnClickListener { onDelete(holder.adapterPosition) }
    }

    override fun getItemCount() = items.size
}
