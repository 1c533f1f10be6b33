/*
 * Runs a full-screen text editor that receives a title and initial text through Intent extras and
 * hands the edited text back as an activity result. onCreate looks up the views, paints the first
 * state and then attaches listeners. After each user edit the steps run in this order: gutter,
 * status, an optional recompute of the find state with refreshFindUi, and finally
 * applySyntaxHighlight. The single `find` object holds the query results, which the find bar, the
 * match overlay and both replace buttons all share. Text rewritten by code goes through
 * setTextProgrammatically, which raises suppressTextWatcher so the watcher skips, then runs the
 * same refresh steps itself.
 */
package com.bravitix.client

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * Generic full-screen text editor with:
 *   - Monospaced editor body + line-number gutter
 *   - Cursor position readout (line, col) + total length
 *   - Search bar (toggle-able) with live match highlighting + counter
 *   - Find & Replace bar layered on top of search
 *   - Syntax-highlighted body (see [ScriptSyntax])
 *
 * Returns the edited text via Activity result.
 */
class ScriptEditorActivity : AppCompatActivity() {

    /**
     * The editor body; its Editable supplies the text and also carries every highlight span, so
     * each highlight pass rewrites spans in place on it.
     */
    private lateinit var editText: EditText
    private lateinit var gutter: TextView
    private lateinit var statusPos: TextView
    private lateinit var statusLen: TextView
    private lateinit var statusMatch: TextView
    private lateinit var findBar: LinearLayout
    private lateinit var replaceBar: LinearLayout
    private lateinit var findQuery: EditText
    private lateinit var findCount: TextView
    private lateinit var replaceText: EditText
    private lateinit var caseSwitch: Switch

    /**
     * Shared by the find watcher, the case switch, next/prev, both replace buttons and the overlay
     * painter, so its matches must be recomputed whenever the editor text changes or the overlay
     * offsets go stale.
     */
    private val find = FindReplaceState()
    /**
     * True only inside setTextProgrammatically's try block; the finally there resets it even if
     * setText or setSelection throws.
     */
    private var suppressTextWatcher = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_script_editor)
        protectSystemInsets(this)

        // Missing extras fall back to a default title and empty text, so the editor still opens
        // when launched without newIntent.
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Script editor"
        val initial = intent.getStringExtra(EXTRA_CONTENT) ?: ""

        findViewById<TextView>(R.id.editor_title).text = title

        // Runs before the lateinit fields are assigned, which works because applyTheme looks up
        // every view by id itself.
        applyTheme()

        editText = findViewById(R.id.editor_text)
        gutter = findViewById(R.id.editor_gutter)
        statusPos = findViewById(R.id.editor_status_pos)
        statusLen = findViewById(R.id.editor_status_len)
        statusMatch = findViewById(R.id.editor_status_match)
        findBar = findViewById(R.id.editor_find_bar)
        replaceBar = findViewById(R.id.editor_replace_bar)
        findQuery = findViewById(R.id.editor_find_query)
        findCount = findViewById(R.id.editor_find_count)
        replaceText = findViewById(R.id.editor_replace_text)
        caseSwitch = findViewById(R.id.editor_find_case)

        // The text is set before the watcher is attached, so this setText fires no listener; the
        // three calls after it paint the first state by hand.
        editText.setText(initial)
        applySyntaxHighlight()
        updateGutter()
        updateStatus()

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Skipped while setTextProgrammatically is applying text, because that method does
                // these refreshes itself afterwards.
                if (suppressTextWatcher) return
                updateGutter()
                updateStatus()
                // If a find query is set while the user edits, recompute matches.
                if (findQuery.text.isNotEmpty()) {
                    find.recompute(editText.text.toString())
                    refreshFindUi()
                }
                // Painted after the recompute, so the match overlay uses offsets in the new text.
                applySyntaxHighlight()
            }
        })
        // Cursor moves alone do not fire a TextWatcher, so the line/column readout is also
        // refreshed on each global layout pass.
        editText.viewTreeObserver.addOnGlobalLayoutListener { updateStatus() }

        findViewById<Button>(R.id.editor_btn_save).setOnClickListener {
            // RESULT_CONTENT is the same key as the launch extra, and callers read the result
            // through savedContent.
            val result = Intent().putExtra(RESULT_CONTENT, editText.text.toString())
            setResult(Activity.RESULT_OK, result)
            finish()
        }
        findViewById<Button>(R.id.editor_btn_cancel).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<Button>(R.id.editor_btn_copy).setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("script", editText.text.toString()))
            Toast.makeText(this, "Copied (${editText.text.length} chars)", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.editor_btn_help).setOnClickListener {
            startActivity(ScriptHelpActivity.newIntent(this))
        }

        // ---- Find / Replace toggles ----
        findViewById<Button>(R.id.editor_btn_find).setOnClickListener {
            // Only the find bar toggles here; an open replace bar keeps its own visibility.
            findBar.visibility = if (findBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if (findBar.visibility == View.VISIBLE) findQuery.requestFocus()
        }
        findViewById<Button>(R.id.editor_btn_replace).setOnClickListener {
            val show = replaceBar.visibility != View.VISIBLE
            replaceBar.visibility = if (show) View.VISIBLE else View.GONE
            // Opening the replace bar forces the find bar visible as well, since replacing works
            // from the find query; closing it leaves the find bar as it was.
            if (show) { findBar.visibility = View.VISIBLE; replaceText.requestFocus() }
        }

        // ---- Find input + nav ----
        findQuery.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The query and the full editor text are passed together, and the counter and
                // overlay are then rebuilt from whatever matches find now holds.
                find.setQuery(findQuery.text.toString(), editText.text.toString())
                refreshFindUi()
                applySyntaxHighlight()
            }
        })
        caseSwitch.setOnCheckedChangeListener { _, on ->
            find.setCaseSensitive(on, editText.text.toString())
            refreshFindUi()
            applySyntaxHighlight()
        }
        findViewById<Button>(R.id.editor_find_next).setOnClickListener {
            // A null result means there is nothing to jump to; the counter is refreshed either way
            // so the n/m readout follows find.active.
            find.next()?.let { jumpToMatch(it) }
            refreshFindUi()
        }
        findViewById<Button>(R.id.editor_find_prev).setOnClickListener {
            find.prev()?.let { jumpToMatch(it) }
            refreshFindUi()
        }

        // ---- Replace ----
        findViewById<Button>(R.id.editor_replace_one).setOnClickListener {
            val cur = editText.text.toString()
            // A null result ends the click; otherwise the pair holds the new text and the cursor
            // offset that setTextProgrammatically applies.
            val res = find.replaceActive(cur, replaceText.text.toString()) ?: return@setOnClickListener
            setTextProgrammatically(res.first, res.second)
            refreshFindUi()
        }
        findViewById<Button>(R.id.editor_replace_all).setOnClickListener {
            val cur = editText.text.toString()
            // The count n drives the message: n = 1 gives "Replaced 1 occurrence" and n = 3 gives
            // "Replaced 3 occurrences".
            val (newText, n) = find.replaceAll(cur, replaceText.text.toString())
            if (n > 0) {
                // The old cursor is kept but clamped to the new length: if the text shrinks from
                // 50 to 30 chars with the cursor at 45, it lands at 30.
                val sel = editText.selectionStart.coerceAtMost(newText.length)
                setTextProgrammatically(newText, sel)
                Toast.makeText(this, "Replaced $n occurrence${if (n == 1) "" else "s"}", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "No matches", Toast.LENGTH_SHORT).show()
            }
            refreshFindUi()
        }
    }

    /** Apply a fresh text snapshot without echoing back through the
     * TextWatcher (which would trigger another recompute + highlight). */
    private fun setTextProgrammatically(text: String, selStart: Int) {
        suppressTextWatcher = true
        try {
            editText.setText(text)
            // Clamped to 0..length, so -1 becomes 0 and any offset past the end becomes
            // text.length.
            editText.setSelection(selStart.coerceIn(0, text.length))
        } finally {
            suppressTextWatcher = false
        }
        // These stand in for the skipped watcher; unlike the watcher, this path does not recompute
        // the find matches.
        applySyntaxHighlight()
        updateGutter()
        updateStatus()
    }

    /** Apply or refresh syntax-highlighting spans on the editor's current
     * text. Strips any previous spans first to avoid stacking. */
    private fun applySyntaxHighlight() {
        // Works on the live Editable, so removed and added spans show at once without setting the
        // text again.
        val e = editText.text
        // Drop previously applied color and style spans.
        for (span in e.getSpans(0, e.length, ForegroundColorSpan::class.java)) e.removeSpan(span)
        // All three span types are stripped before repainting; without this, every keystroke would
        // stack another layer of spans on the same ranges.
        for (span in e.getSpans(0, e.length, BackgroundColorSpan::class.java)) e.removeSpan(span)
        for (span in e.getSpans(0, e.length, StyleSpan::class.java)) e.removeSpan(span)

        // Tokens are rebuilt from the whole text each time, with start and end offsets into that
        // same string.
        val tokens = ScriptSyntax.tokenize(e.toString())
        for (t in tokens) {
            val color = when (t.kind) {
                ScriptSyntax.Kind.DIRECTIVE -> Color.parseColor("#33FFFF")
                ScriptSyntax.Kind.VAR       -> Color.parseColor("#FF55FF")
                ScriptSyntax.Kind.NUMBER    -> Color.parseColor("#FFD080")
                ScriptSyntax.Kind.COMMENT   -> Color.parseColor("#808080")
                ScriptSyntax.Kind.BRACE     -> Color.parseColor("#80FFFF")
            }
            e.setSpan(
                ForegroundColorSpan(color),
                t.start, t.end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            // Directive tokens get bold on top of their colour; all other kinds get colour only.
            if (t.kind == ScriptSyntax.Kind.DIRECTIVE) {
                e.setSpan(StyleSpan(Typeface.BOLD), t.start, t.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // Find-match overlay: paint find hits with a soft green tint.
        val q = findQuery.text.toString()
        if (q.isNotEmpty()) {
            for (off in find.matches) {
                // The overlay end is clamped to the text length: a match at offset 8 with a 5-char
                // query in a 10-char text paints 8 to 10.
                val end = (off + q.length).coerceAtMost(e.length)
                e.setSpan(
                    BackgroundColorSpan(Color.parseColor("#4055FF55")),
                    off, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
    }

    private fun updateGutter() {
        // One more line than there are newlines: "a\nb\n" has two newlines and gets the numbers 1
        // to 3, counting the empty last line.
        val n = editText.text.count { it == '\n' } + 1
        val sb = StringBuilder(n * 4)
        for (i in 1..n) sb.append(i).append('\n')
        // Drops the trailing newline so the gutter shows exactly n rows; sb is never empty here
        // because n is at least 1.
        if (sb.isNotEmpty()) sb.setLength(sb.length - 1)
        gutter.text = sb.toString()
    }

    private fun updateStatus() {
        // selectionStart is -1 when the editor has no selection, and it is raised to 0 before the
        // lookup.
        val sel = editText.selectionStart.coerceAtLeast(0)
        val (line, col) = lineColForOffset(editText.text.toString(), sel)
        statusPos.text = "Line $line, Col $col"
        statusLen.text = "${editText.text.length} chars"
    }

    private fun refreshFindUi() {
        val m = find.matches.size
        findCount.text = when {
            // An empty query shows a dash rather than 0/0; otherwise the counter is 1-based, so an
            // active index of 2 among 5 matches reads 3/5.
            findQuery.text.isEmpty() -> "—"
            m == 0 -> "0/0"
            else -> "${find.active + 1}/$m"
        }
        statusMatch.text = if (findQuery.text.isEmpty()) "" else
            "$m match${if (m == 1) "" else "es"}"
    }

    private fun jumpToMatch(offset: Int) {
        editText.requestFocus()
        // The selection length uses the current query text, so it covers the whole match only if
        // the query has not changed since find last computed its matches.
        val end = (offset + findQuery.text.length)
        editText.setSelection(offset, end)
        // Scroll the editor's ScrollView to the matched line once layout is available.
        val sv = findViewById<ScrollView>(R.id.editor_scroll)
        // Posted so the code runs after pending layout; while editText.layout is still null, the
        // scroll is skipped.
        sv.post {
            val layout = editText.layout ?: return@post
            val line = layout.getLineForOffset(offset)
            val y = layout.getLineTop(line)
            sv.smoothScrollTo(0, y)
        }
    }

    private fun lineColForOffset(text: String, offset: Int): Pair<Int, Int> {
        val safe = offset.coerceIn(0, text.length)
        var line = 1
        var col = 1
        for (i in 0 until safe) {
            if (text[i] == '\n') { line++; col = 1 } else col++
        }
        return line to col
    }

    /**
     * Re-tint the editor to the active theme. Called at onCreate.
     */
    private fun applyTheme() {
        // Window background + chrome strips.
        window.decorView.setBackgroundColor(Th.bgDeep)
        (findViewById<View>(R.id.editor_title).parent as? View)?.setBackgroundColor(Th.bgChrome)
        (findViewById<View>(R.id.editor_title).parent?.parent as? View)?.setBackgroundColor(Th.bgDeep)

        findViewById<TextView>(R.id.editor_title).setTextColor(Th.accent)

        // Buttons.
        listOf(R.id.editor_btn_find, R.id.editor_btn_replace,
               R.id.editor_btn_copy, R.id.editor_btn_help).forEach { id ->
            findViewById<TextView?>(id)?.apply {
                setTextColor(Th.accent)
                backgroundTintList = ColorStateList.valueOf(Th.bgChrome)
            }
        }
        findViewById<TextView?>(R.id.editor_btn_save)?.apply {
            setTextColor(Th.bgDeep)  // dark text on accent button
            backgroundTintList = ColorStateList.valueOf(Th.accent)
        }
        findViewById<TextView?>(R.id.editor_btn_cancel)?.apply {
            setTextColor(Th.danger)
        }

        // Editor body + gutter + status bar.
        findViewById<TextView?>(R.id.editor_text)?.setTextColor(Th.textBright)
        findViewById<TextView?>(R.id.editor_gutter)?.setTextColor(Th.textMuted)
        listOf(R.id.editor_status_pos, R.id.editor_status_len,
               R.id.editor_status_match, R.id.editor_find_count).forEach { id ->
            findViewById<TextView?>(id)?.setTextColor(Th.textDim)
        }
    }

    companion object {
        /**
         * Private keys, so callers build the launch intent through newIntent instead of writing
         * the extras themselves.
         */
        private const val EXTRA_TITLE   = "title"
        private const val EXTRA_CONTENT = "content"
        const val RESULT_CONTENT = EXTRA_CONTENT

        fun newIntent(ctx: Context, title: String, content: String): Intent =
            Intent(ctx, ScriptEditorActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CONTENT, content)

        /**
         * Returns null when the result intent is null or carries no content extra, which is the
         * case for the cancel button's result.
         */
        fun savedContent(data: Intent?): String? = data?.getStringExtra(RESULT_CONTENT)
    }
}
