/*
 * Shows saved characters as RecyclerView rows, each with a name, a host:port line and Play, Edit
 * and Delete buttons. Play hands the Character itself to onPlay, while Edit and Delete hand over
 * the row position, so callers must resolve it against the same list they passed in. On each bind
 * the adapter also searches SessionManager for a live session with the same name, host and port,
 * and uses the result to show a dot and relabel Play as Resume.
 */
package com.bravitix.client

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CharacterAdapter(
    private val characters: List<Character>,
    private val onPlay: (Character) -> Unit,
    private val onEdit: (Int) -> Unit,
    private val onDelete: (Int) -> Unit
) : RecyclerView.Adapter<CharacterAdapter.VH>() {

    /**
     * Looks up the row's child views once per inflated row, so later binds of a recycled row reuse
     * them.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val indicatorDot: View = v.findViewById(R.id.indicator_dot)
        val name: TextView = v.findViewById(R.id.tv_char_name)
        val hostPort: TextView = v.findViewById(R.id.tv_host_port)
        val play: Button = v.findViewById(R.id.btn_play)
        val edit: Button = v.findViewById(R.id.btn_edit)
        val delete: Button = v.findViewById(R.id.btn_delete)
    }

    /**
     * attachToRoot is false because RecyclerView adds the row to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_character, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val character = characters[position]

        // name display: "Name (MudName)" if mudName is present, else just "Name"
        val displayName = if (character.mudName.isNotEmpty()) {
            "${character.name} (${character.mudName})"
        } else {
            character.name
        }
        holder.name.text = displayName
        // The monogram is the first character of the name, uppercased, so "aria" shows "A" and an
        // empty name shows nothing.
        holder.itemView.findViewById<TextView>(R.id.character_monogram).text =
            character.name.take(1).uppercase()

        holder.edit.contentDescription = "Edit ${character.name}"
        holder.delete.contentDescription = "Delete ${character.name}"

        holder.hostPort.text = "${character.host}:${character.port}"

        // Every bind replaces the listeners, so a recycled row never fires for a character it
        // showed before.
        holder.play.setOnClickListener {
            onPlay(character)
        }

        // wire up edit button
        holder.edit.setOnClickListener {
            onEdit(position)
        }

        // wire up delete button
        holder.delete.setOnClickListener {
            onDelete(position)
        }

        // Check if the first session for this character is still connected
        val session = SessionManager.getSessions().firstOrNull {
            it.charName == character.name && it.host == character.host && it.port == character.port
        }
        val hasSession = session != null && !session.connection.isDisconnected

        // Show/hide indicator dot
        holder.indicatorDot.visibility = if (hasSession) View.VISIBLE else View.GONE

        // Update Play button text based on session state
        holder.play.text = if (hasSession) "Resume  →" else "Play  →"
        holder.play.contentDescription = "${if (hasSession) "Resume" else "Play"} ${character.name}"
    }

    override fun getItemCount() = characters.size
}
