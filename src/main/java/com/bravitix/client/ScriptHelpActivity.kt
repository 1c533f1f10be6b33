/*
 * Shows the scripting help catalog from ScriptHelpContent as a scrollable list that a search box
 * narrows as the user types. Every text change passes the query to ScriptHelpContent.filter, swaps
 * the result into the adapter's list, then rebuilds the footer from that same list, so the footer
 * always counts what is on screen. An optional anchor keyword, which can be set only through
 * newIntent, picks one section at startup and scrolls to it. Each row shows its section's
 * category, title, syntax and description, and adds one monospace block per example.
 */
package com.bravitix.client

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Searchable, categorized help reference for the scripting system. Layered
 * on top of [ScriptHelpContent] — the static catalog.
 *
 * This activity is a thin shell around [ScriptHelpContent] + a permanent
 * chrome (search bar, footer, close button).
 *
 * Created via [ScriptHelpActivity.newIntent]; supports an intent extra
 * `EXTRA_ANCHOR` (string keyword) so the list can open scrolled to the
 * matching section instead of the index.
 */
class ScriptHelpActivity : AppCompatActivity() {
    private lateinit var recycler: RecyclerView
    private lateinit var search: EditText
    private lateinit var footer: TextView
    private lateinit var adapter: HelpAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_script_help)
        protectSystemInsets(this)

        recycler = findViewById(R.id.help_list)
        search = findViewById(R.id.help_search)
        footer = findViewById(R.id.help_footer)

        // The adapter gets its own mutable copy, so clearing it on a search never touches the
        // catalog's list.
        adapter = HelpAdapter(ScriptHelpContent.sections.toMutableList())
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        search.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // This runs once per edit, so each keystroke filters the full catalog again from
            // scratch rather than narrowing the previous result.
            override fun afterTextChanged(s: android.text.Editable?) {
                val q = s?.toString().orEmpty()
                adapter.replaceAll(ScriptHelpContent.filter(q))
                refreshFooter(q)
            }
        })

        findViewById<android.widget.Button>(R.id.help_btn_close).setOnClickListener {
            finish()
        }

        // Anchor jump: scroll to the section matching the anchor keyword.
        intent.getStringExtra(EXTRA_ANCHOR)?.let { anchor ->
            val target = ScriptHelpContent.findByKeyword(anchor)
            if (target != null) {
                // No search has run yet, so items still holds the whole catalog in its original
                // order.
                val pos = adapter.items.indexOf(target)
                // Posting puts the scroll after the pending layout pass, when the list has rows to
                // scroll through.
                if (pos >= 0) recycler.post { recycler.scrollToPosition(pos) }
            }
        }

        // Sets the footer on first launch, since the text watcher only fires once the user edits
        // the search box.
        refreshFooter("")
    }

    private fun refreshFooter(query: String) {
        val total = ScriptHelpContent.sections.size
        val shown = adapter.items.size
        // A query of only spaces counts as blank here and gets the tip text, even though it was
        // still passed to filter.
        footer.text = if (query.isBlank()) {
            "$shown sections — tip: try searching #wait, mud.tick, recipe"
        } else {
            "$shown/$total sections matching \"$query\""
        }
    }

    companion object {
        private const val EXTRA_ANCHOR = "anchor"
        fun newIntent(ctx: Context, anchor: String? = null): Intent =
            Intent(ctx, ScriptHelpActivity::class.java).apply {
                // With no extra set, getStringExtra returns null and onCreate skips the jump.
                if (anchor != null) putExtra(EXTRA_ANCHOR, anchor)
            }
    }

    /**
     * The activity reads items directly, both to find the anchor's position and to count what the
     * footer shows.
     */
    private class HelpAdapter(val items: MutableList<ScriptHelpContent.Section>) :
        RecyclerView.Adapter<HelpAdapter.Vh>() {

        fun replaceAll(newItems: List<ScriptHelpContent.Section>) {
            items.clear()
            items.addAll(newItems)
            // The whole list is redrawn because a new search result can differ from the old one
            // anywhere.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_help_section, parent, false)
            return Vh(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(h: Vh, position: Int) {
            val s = items[position]
            h.category.text = s.category.label.uppercase()
            h.title.text = s.title
            h.syntax.text = s.syntax
            h.desc.text = s.description

            // Inflate example blocks into the holder's container. Each
            // example is rendered as its own monospace block.
            h.examples.removeAllViews()
            if (s.examples.isNotEmpty()) {
                val ctx = h.examples.context
                // Padding and margins are written in dp and converted to pixels here; 6 dp at
                // density 2.0 becomes 12 px.
                val density = ctx.resources.displayMetrics.density
                val label = android.widget.TextView(ctx).apply {
                    text = if (s.examples.size == 1) "EXAMPLE" else "EXAMPLES"
                    setTextColor(Color.parseColor("#FF55FF"))
                    textSize = 10f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    // The first call made the label bold, so typeface.style is BOLD here and the
                    // result is bold monospace. If typeface is null, style 0 gives plain
                    // monospace.
                    setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.MONOSPACE,
                        typeface?.style ?: 0))
                    setPadding(0, (6 * density).toInt(), 0, (4 * density).toInt())
                }
                h.examples.addView(label)
                s.examples.forEachIndexed { i, ex ->
                    val block = android.widget.TextView(ctx).apply {
                        text = ex
                        setTextColor(Color.parseColor("#80FF80"))
                        textSize = 11f
                        typeface = android.graphics.Typeface.MONOSPACE
                        setBackgroundColor(Color.parseColor("#101018"))
                        setPadding((8 * density).toInt(), (8 * density).toInt(),
                            (8 * density).toInt(), (8 * density).toInt())
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { if (i > 0) topMargin = (4 * density).toInt() }
                    }
                    h.examples.addView(block)
                }
            }
        }

        /**
         * Holds the row's views, looked up once per inflated view, so each bind only sets their
         * content.
         */
        class Vh(v: View) : RecyclerView.ViewHolder(v) {
            val category: TextView = v.findViewById(R.id.help_item_category)
            val title: TextView = v.findViewById(R.id.help_item_title)
            val syntax: TextView = v.findViewById(R.id.help_item_syntax)
            val desc: TextView = v.findViewById(R.id.help_item_desc)
            val examples: LinearLayout = v.findViewById(R.id.help_item_examples)
        }
    }
}
