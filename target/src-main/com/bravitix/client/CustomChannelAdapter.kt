package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * 自定义频道列表适配器
 *
 * 每行显示：频道名 + POPUP 勾选框 + NOTIF 勾选框 + 编辑按钮 + 删除按钮
 */
class CustomChannelAdapter(
    val items: List<CustomChannel>,
    val popupChannels: Set<String>,
    val notifChannels: Set<String>,
    val onEdit: (CustomChannel) -> Unit,
    val onDelete: (Int) -> Unit,
    val onPopupToggle: (String, Boolean) -> Unit,
    val onNotifToggle: (String, Boolean) -> Unit
) : RecyclerView.Adapter<CustomChannelAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tv_name)
        val cbPopup: CheckBox = v.findViewById(R.id.cb_popup)
        val cbNotif: CheckBox = v.findViewById(R.id.cb_notif)
        val btnEdit: Button = v.findViewById(R.id.btn_edit)
        val btnDelete: Button = v.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_custom_channel, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        // Must match the "custom_<name>" keys in popupChannels and notifChannels; same-named
        // channels share one key.
        val key = "custom_${ch.name}"

        holder.tvName.text = ch.name

        // POPUP 勾选框
        holder.cbPopup.setOnCheckedChangeListener(null) // 清除旧监听
        holder.cbPopup.isChecked = key in popupChannels
        holder.cbPopup.setOnCheckedChangeListener { _, checked ->
            onPopupToggle(key, checked)
        }

        // NOTIF 勾选框
        holder.cbNotif.setOnCheckedChangeListener(null)
        holder.cbNotif.isChecked = key in notifChannels
        holder.cbNotif.setOnCheckedChangeListener { _, checked ->
            onNotifToggle(key, checked)
        }

        // 编辑按钮
        holder.btnEdit.setOnClickListener {
            onEdit(ch)
        }

        // 删除按钮
        holder.btnDelete.setOnClickListener {
            // Position is read at click time because the bound position may be stale after
            // removals; it can be NO_POSITION (-1).
            onDelete(holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int = items.size
}
