/*
 * Shows a delegate adapter's rows under folder header rows, and inserts a folder-management strip
 * above the list. Collapse state, moves made through a dialog or by drag-and-drop, and edge
 * auto-scroll during drags all feed back through one list of rows. That list is rebuilt from
 * ScriptFolders on every count, type and bind call, so each change to folders or to collapsed
 * state is followed by notifyDataSetChanged. Changes to folders go through changed(), which
 * persists before refreshing, and each drag carries a Drag whose owner check makes listeners
 * ignore drags from another instance.
 */
package com.bravitix.client

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.res.ColorStateList
import android.text.InputFilter
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps another adapter so its rows can be grouped under collapsible folder headers.
 * Moves address a script by its id; `source` is the row's index in the delegate
 * adapter that renders it.
 */
@SuppressLint("ClickableViewAccessibility")
class ScriptFolderAdapter(
    private val rv: RecyclerView,
    private val folders: ScriptFolders,
    adapter: RecyclerView.Adapter<*>,
    private val persist: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The cast lets this adapter pass plain ViewHolders to the delegate, which is asked to create
     * with type 0 and to bind at Row.source.
     */
    @Suppress("UNCHECKED_CAST")
    private val delegate = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    private val context = rv.context
    /**
     * Names of the folders whose items are hidden; "" stands for the Ungrouped section. This set
     * lives only in memory and is not passed to persist.
     */
    private val collapsed = mutableSetOf<String>()
    private data class Drag(val owner: ScriptFolderAdapter, val id: String)
    /**
     * A header row when id is null; for an item row, source is the script's index in
     * folders.entries(), and it stays -1 on headers.
     */
    private data class Row(val folder: String, val id: String? = null, val source: Int = -1)
    /**
     * Edge auto-scroll. A row under the pointer gets the location events, so rows pass them here.
     */
    private val edgeScroll: View.OnDragListener
    init {
        // Add the folder management strip directly above the list.
        val column = rv.parent as LinearLayout
        val strip = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val add = button("+ New folder")
        add.setOnClickListener { editFolder(null) }
        strip.addView(add)
        strip.addView(TextView(context).apply {
            text = "Hold ⋮⋮ to drag into a folder, or tap it to move."
            setTextColor(Th.textDim); setPadding(0, px(4), 0, px(8))
        })
        // Inserting at the list's own index pushes the list down one slot, so the strip sits
        // directly above it.
        column.addView(strip, column.indexOfChild(rv))
        // The list scrolls with its enclosing container rather than on its own.
        rv.isNestedScrollingEnabled = false
        // While dragging, scroll the enclosing NestedScrollView when the pointer
        // comes near its top or bottom edge.
        edgeScroll = View.OnDragListener { target, ev ->
            val drag = ev.localState as? Drag
            // Returning false for other drags means the list receives no further events for them.
            if (drag?.owner !== this) return@OnDragListener false
            if (ev.action == DragEvent.ACTION_DRAG_LOCATION) {
                var parent = rv.parent
                // Walks up the ancestors to the first NestedScrollView; if there is none, nothing
                // scrolls.
                while (parent != null && parent !is NestedScrollView) parent = parent.parent
                (parent as NestedScrollView?)?.let { scroller ->
                    val scrollerLoc = IntArray(2).also { scroller.getLocationOnScreen(it) }
                    val rvLoc = IntArray(2).also { target.getLocationOnScreen(it) }
                    // ev.y is relative to the view it reached (the list or a row). Adding that
                    // view's screen top and subtracting the scroller's gives the pointer's offset
                    // inside the visible scroller.
                    val visualY = rvLoc[1] + ev.y
                    val visualTop = visualY - scrollerLoc[1]
                    // At density 2 the margin is 130 px and each step 24 px, so a pointer 100 px
                    // below the scroller's top scrolls up 24 px on every location event.
                    val margin = px(65)
                    when {
                        visualTop < margin -> scroller.scrollBy(0, -px(12))
                        visualTop > scroller.height - margin -> scroller.scrollBy(0, px(12))
                    }
                }
            }
            true
        }
        rv.setOnDragListener(edgeScroll)
    }
    /**
     * Yields Ungrouped first, then each named folder, each as a header followed by its items in
     * entries() order unless collapsed. Entries (a,""), (b,"X"), (c,"") give: header "", a(0),
     * c(2), header X, b(1).
     */
    private fun rows(): List<Row> {
        val scripts = folders.entries()
        return (listOf("") + folders.names())
            .flatMap { folder -> listOf(Row(folder)) +
               (if (folder in collapsed) emptyList() else
                   scripts.mapIndexedNotNull { index, (id, inFolder) -> if (inFolder == folder) Row(folder, id, index) else null }) }
    }
    /**
     * Converts dp to pixels and truncates; 44 dp at density 2.75 gives 121.
     */
    private fun px(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    private fun button(label: String) = Button(context).apply {
        text = label
        isAllCaps = false
        setTextColor(Th.accent)
        backgroundTintList = ColorStateList.valueOf(Th.bgDeep)
        minWidth = 0
        minimumWidth = 0
        minHeight = px(44)
        setPadding(px(8), 0, px(8), 0)
    }
    override fun getItemCount() = rows().size
    /**
     * Type 0 is a header and 1 an item, matching the branches of onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = if (rows()[position].id == null) 0 else 1
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER_VERTICAL
        }
        if (type == 0) {
            val title = button("")
            val rename = button("Rename")
            val remove = button("×"); remove.minWidth = px(44); remove.minimumWidth = px(44)
            row.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(rename); row.addView(remove)
            return Header(row, title, rename, remove)
        }
        val grip = button("⋮⋮").apply {
            contentDescription = "Move to folder; hold to drag"
        }
        // The delegate's view sits right of the 44 dp grip and takes the remaining width.
        val inner = delegate.onCreateViewHolder(row, 0)
        row.addView(grip, LinearLayout.LayoutParams(px(44), ViewGroup.LayoutParams.MATCH_PARENT))
        row.addView(inner.itemView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return Item(row, grip, inner)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows()[position]
        if (holder is Header) {
            // Counts every entry in the folder, so a collapsed header still shows the full total.
            val count = folders.entries().count { it.second == row.folder }
            holder.title.text = "${if (row.folder in collapsed) "▸" else "▾"} ${row.folder.ifEmpty { "Ungrouped" }} ($count)"
            holder.title.contentDescription =
                "${row.folder.ifEmpty { "Ungrouped" }}, $count items, ${if (row.folder in collapsed) "collapsed" else "expanded"}"
            // add returns false when the name is already present, so a second tap removes it and
            // toggles the section; the full refresh is needed because the rows below shift.
            holder.title.setOnClickListener { if (!collapsed.add(row.folder)) collapsed.remove(row.folder); notifyDataSetChanged() }
            // Ungrouped cannot be renamed or removed, so both buttons are hidden for it.
            holder.rename.visibility = if (row.folder.isEmpty()) View.GONE else View.VISIBLE
            holder.remove.visibility = holder.rename.visibility
            holder.rename.setOnClickListener { editFolder(row.folder) }
            holder.remove.contentDescription = "Remove folder ${row.folder}; keep its items"
            holder.remove.setOnClickListener {
                AlertDialog.Builder(context).setTitle("Remove folder?")
                    .setMessage("Items in ${row.folder} will move to Ungrouped. They will not be deleted.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove") { _, _ ->
                        folders.remove(row.folder); collapsed.remove(row.folder); changed()
                    }.show()
            }
        } else if (holder is Item) {
            // Relies on delegate position i rendering the i-th entry of folders.entries().
            delegate.onBindViewHolder(holder.inner, row.source)
            holder.grip.setOnClickListener {
                val options = listOf("") + folders.names()
                AlertDialog.Builder(context).setTitle("Move to folder")
                    .setItems(options.map { it.ifEmpty { "Ungrouped" } }.toTypedArray()) { _, choice -> move(row.id!!, options[choice]) }
                    .setNegativeButton("Cancel", null).show()
            }
            holder.grip.setOnLongClickListener {
                // Uses the whole row as the shadow; returning startDragAndDrop's result leaves the
                // long press unconsumed if the drag fails to start.
                holder.box.startDragAndDrop(ClipData.newPlainText("script", row.id), View.DragShadowBuilder(holder.box), Drag(this, row.id!!), 0)
            }
        }
        // Every row, headers included, is a drop target that moves the script into that row's
        // folder, so dropping on an item in X moves into X.
        holder.itemView.setOnDragListener { view, ev ->
            val drag = ev.localState as? Drag ?: return@setOnDragListener false
            if (drag.owner !== this) return@setOnDragListener false
            when (ev.action) {
                // Keeps the accent's RGB bits and replaces its alpha with 0x44 for a translucent
                // highlight.
                DragEvent.ACTION_DRAG_ENTERED -> view.setBackgroundColor((Th.accent and 0x00FFFFFF) or 0x44000000)
                DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> view.setBackgroundColor(0)
                DragEvent.ACTION_DROP -> { view.setBackgroundColor(0); move(drag.id, row.folder) }
                // Rows intercept location events, so this forwards them for the edge-scroll offset
                // to be measured from the row's screen position.
                DragEvent.ACTION_DRAG_LOCATION -> edgeScroll.onDrag(view, ev)
            }; true
        }
    }
    /**
     * Refreshes only when folders.move reports a change, and expands the target folder so the
     * moved item is visible.
     */
    private fun move(id: String, folder: String) { if (folders.move(id, folder)) { collapsed.remove(folder); changed(); Toast.makeText(context, "Moved to ${folder.ifEmpty { "Ungrouped" }}", Toast.LENGTH_SHORT).show() } }
    /**
     * Persists before refreshing, so the redrawn list matches what was saved.
     */
    private fun changed() { persist(); notifyDataSetChanged() }
    private fun editFolder(old: String?) {
        // Names are capped at 60 characters as they are typed.
        val input = EditText(context).apply { setSingleLine(); hint = "Folder name"; setText(old ?: ""); filters = arrayOf(InputFilter.LengthFilter(60)) }
        val dialog = AlertDialog.Builder(context).setTitle(if (old == null) "New folder" else "Rename folder").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Save", null).create()
        // Overriding the positive button after show keeps the dialog open when create or rename
        // throws IllegalArgumentException; the message appears as the field's error.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            try { if (old == null) folders.create(input.text.toString()) else folders.rename(old, input.text.toString()); changed(); dialog.dismiss() }
            catch (e: IllegalArgumentException) { input.error = e.message }
        } }
        // Focus, selection and the keyboard are requested only after show, so the existing name is
        // selected ready to be replaced.
        dialog.show(); input.requestFocus(); input.selectAll(); dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }
    private class Header(val box: LinearLayout, val title: Button, val rename: Button, val remove: Button) : RecyclerView.ViewHolder(box)
    /**
     * box is kept so the drag can use the whole row as its shadow, and inner is the delegate's
     * holder bound at Row.source.
     */
    private class Item(val box: LinearLayout, val grip: Button, val inner: RecyclerView.ViewHolder) : RecyclerView.ViewHolder(box)
}
