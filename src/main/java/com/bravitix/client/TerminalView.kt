package com.bravitix.client

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import com.termux.terminal.TerminalBuffer
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TextStyle
import com.termux.terminal.WcWidth
import kotlin.math.abs

class TerminalView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    // ───────── terminal state ─────────

    /** The emulator whose buffer is drawn; null draws nothing. */
    var emulator: TerminalEmulator? = null
        set(value) { field = value; invalidate() }

    /** Optional lock object; held while drawing, resizing and taking a snapshot of the buffer. */
    var emulatorLock: Any? = null

    /** True in live-tail mode: no scrolling, no selection and no emulator resize. */
    var isLiveTail = false

    /**
     * Scrollback offset in rows (0 = auto-scroll to bottom), clamped to the available
     * history.
     *
     * Leaving 0 captures frozenLinesScrolled and frozenHistorySize as baselines;
     * returning to 0 clears them.  onTerminalLinesAdded() bumps the offset by the number
     * of lines that scrolled into history since the baseline so the viewport stays on
     * the same text.
     */
    var scrollbackOffset: Int = 0
        set(value) {
            val maxScroll = emulator?.screen?.activeTranscriptRows ?: 0
            val clamped = value.coerceIn(0, maxScroll)
            if (field != clamped) {
                field = clamped
                // Capture the buffer's total-scroll counter and the history-row count at
                // the moment we leave the bottom of the buffer.
                if (clamped > 0 && frozenHistorySize == 0) {
                    frozenHistorySize       = maxScroll
                    frozenLinesScrolled     = emulator?.screen?.totalLinesScrolled ?: 0L
                } else if (clamped == 0) {
                    frozenHistorySize       = 0
                    frozenLinesScrolled     = 0L
                    // Posted, so a caller that fits the view itself next (as a bind does) fits once.
                    if (fitPending) post { if (fitPending) onSizeChanged(width, height, width, height) }
                }
                invalidate()
                onScrollOffsetChanged?.invoke(clamped)
            }
        }

    /** True while a size change waits for the view to return to the bottom. */
    private var fitPending = false

    /** Called whenever scrollbackOffset changes. */
    var onScrollOffsetChanged: ((Int) -> Unit)? = null

    /** Called when the view knows its column/row count. */
    var onSizeKnown: ((cols: Int, rows: Int) -> Unit)? = null

    /**
     * Called whenever the selection changes or is cleared.
     * [text] is the selected text (null when cleared); [anchorRect] is the on-screen rect
     * where the selection action bar should be positioned (null when cleared).
     */
    var onSelectionChanged: ((text: String?, anchorRect: Rect?) -> Unit)? = null

    // ───────── typeface ─────────
    private val terminalTypeface: Typeface by lazy {
        // If the asset font is missing or fails to load, the platform monospace font is used.
        try { Typeface.createFromAsset(context.assets, "fonts/DejaVuSansMono.ttf") }
        catch (e: Exception) { Typeface.MONOSPACE }
    }

    // ───────── paints ─────────
    private val fgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
    }
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // ───────── metrics ─────────
    var cellWidth  = 1f; private set
    var cellHeight = 1f; private set
    var baseline = 0f; private set

    // ───────── frozen baseline (captured when selection becomes active) ─────────
    //
    // Both fields are captured at the same moment: the first time we enter a state where
    // we need to compensate for new output (scrollbackOffset > 0 or selection pinned).
    // They are cleared when scrollbackOffset returns to 0 or the selection is cleared.
    /** totalLinesScrolled at the time of capture. */
    private var frozenLinesScrolled = 0L
    /** activeTranscriptRows at the time of capture. */
    private var frozenHistorySize   = 0

    // ───────── kinetic scrolling ─────────
    private val overScroller = OverScroller(context)
    private var scrollAnimating = false
    private val scrollAnimationRunnable = Runnable { animateScroll() }
    /** Multiplier applied to finger travel when converting it to rows. */
    private val SCROLL_SENSITIVITY = 1.5f
    /** Rows of finger travel not yet applied to the offset. */
    private var scrollRemainder = 0f

    private fun animateScroll() {
        // Once the fling ends the flag is reset, so a later fling can post the runnable again.
        if (!overScroller.computeScrollOffset()) {
            scrollAnimating = false
            return
        }
        // The setter clamps, so the scroller can never push the offset past the history.
        scrollbackOffset = overScroller.currY
        invalidate()
        // Post the next animation frame ~16 ms later
        postDelayed(scrollAnimationRunnable, 16L)
        scrollAnimating = true
    }

    private fun startScrollAnimation() {
        // Prevents a second runnable chain while one is already running.
        if (scrollAnimating) return
        post(scrollAnimationRunnable)
        scrollAnimating = true
    }

    // ───────── selection state ─────────
    private var inSelectionMode = false
    private var selStartCol = 0
    private var selStartRow = 0
    private var selEndCol   = 0
    private var selEndRow   = 0

    /** True while a selection exists. */
    fun hasActiveSelection() = inSelectionMode

    // ───────── snapshot (scrollback rendering) ─────────
    private class RowSnapshot(
        val text: CharArray,
        val styles: LongArray,
        val spaceUsed: Int
    )
    private var snapshotRows: Array<RowSnapshot?>? = null
    private var snapshotTranscriptRows = 0
    private var snapshotScreenRows     = 0

    // ───────── reusable render buffers ─────────
    private var renderColCodepoints  = IntArray(0)
    private var renderColIsWide       = BooleanArray(0)
    private var renderColIsPlaceholder = BooleanArray(0)

    // ───────── font ─────────
    fun setFontSize(sp: Float) {
        // Converts sp to pixels, so the text follows the system font scale. For example 9 sp at
        // scaledDensity 2 gives 18 px.
        fgPaint.textSize = sp * resources.displayMetrics.scaledDensity
        recalcMetrics()
    }

    private fun recalcMetrics() {
        // The width of "W" is used as the cell width. Both metrics are at least 1 px because the
        // view divides by them to get columns and rows.
        cellWidth = fgPaint.measureText("W").coerceAtLeast(1f)
        val fm = fgPaint.fontMetrics
        // fontMetrics.top is negative, so the baseline sits that far below the top of each row.
        baseline  = -fm.top
        cellHeight = (fm.bottom - fm.top).coerceAtLeast(1f)
        // The emulator is fitted to the new cell size, as on a size change.
        onSizeChanged(width, height, width, height)
        requestLayout(); invalidate()
    }

    // ───────── init ─────────
    init {
        // The typeface is set before the size so the first metrics are measured with the terminal
        // font.
        fgPaint.typeface = terminalTypeface
        setFontSize(9f)
    }

    /**
     * Called after new output has been written to the emulator.
     *
     * While the viewport is pinned (scrolled back, or a selection is active) the number
     * of lines that scrolled into history since the last baseline is added to
     * scrollbackOffset, so the visible text stays in the same place regardless of how
     * much content was added below it.
     */
    fun onTerminalLinesAdded() {
        val em     = emulator ?: return
        val screen = em.screen
        // While the snapshot is frozen the screen rows don't change — skip adjustment
        // to avoid moving the viewport under the user's frozen view.
        if (snapshotRows != null) return
        if (scrollbackOffset > 0 && frozenHistorySize > 0) {
            // User is reading scrollback: use totalLinesScrolled to know how many new
            // lines have genuinely advanced the history buffer.
            val nowTotal = screen.totalLinesScrolled
            // Counts the lines pushed into history since the baseline. The counter keeps growing
            // even when the history row count has reached its cap.
            val delta    = (nowTotal - frozenLinesScrolled).toInt()
            if (delta > 0) {
                val before = scrollbackOffset
                val nowHistory = screen.activeTranscriptRows
                frozenLinesScrolled = nowTotal
                // The selected text moved up delta rows with the rest of the buffer.
                selStartRow -= delta; selEndRow -= delta
                if (nowHistory > frozenHistorySize) frozenHistorySize = nowHistory
                // The setter clamps to the available history. When the offset is already near the
                // top, less than delta is applied. For example offset 480, max 500 and delta 30
                // applies only +20, which is logged as WALL.
                scrollbackOffset += delta
                val applied = scrollbackOffset - before
                if (applied != delta) {
                    DiagnosticLogger.log("Scrollback", "WALL: requested +$delta, applied +$applied  (offset=$scrollbackOffset, max=$nowHistory, totalScrolled=$nowTotal)")
                } else {
                    DiagnosticLogger.log("Scrollback", "re-pinned +$delta  (offset=$scrollbackOffset, max=$nowHistory, totalScrolled=$nowTotal)")
                }
            }
        } else if (inSelectionMode && scrollbackOffset == 0) {
            // Selection is active but we're at the bottom of the buffer.  Any line that
            // scrolls into history would shift the selected text under the viewport.
            //
            // First call: freeze the baseline and return.  If totalLinesScrolled hasn't
            // changed on subsequent calls the viewport is stable and we do nothing.
            val nowTotal = screen.totalLinesScrolled
            // The first output after a selection made at the bottom only records the baseline.
            // Later calls compare against it.
            if (frozenHistorySize == 0) {
                // Capture the baseline without moving the viewport.
                frozenHistorySize   = screen.activeTranscriptRows
                frozenLinesScrolled = nowTotal
            } else {
                val delta = (nowTotal - frozenLinesScrolled).toInt()
                if (delta > 0) {
                    frozenLinesScrolled = nowTotal
                    selStartRow -= delta; selEndRow -= delta
                    val nowHistory = screen.activeTranscriptRows
                    if (nowHistory > frozenHistorySize) frozenHistorySize = nowHistory
                    // Moves the offset from 0 to delta. The setter keeps this baseline because
                    // frozenHistorySize is already non-zero.
                    scrollbackOffset += delta
                }
            }
        }
    }

    // ───────── coordinate helpers ─────────
    /**
     * Convert a touch position to an external (buffer) row/col coordinate.
     * External rows: negative = history, 0+ = live screen.
     */
    private fun touchToExternalCell(x: Float, y: Float): Pair<Int, Int> {
        val em      = emulator
        // With no emulator the column count falls back to 1, so every touch maps to column 0.
        val col     = (x / cellWidth).toInt().coerceIn(0, (em?.mColumns ?: 1) - 1)
        val viewRow = (y / cellHeight).toInt()
        // The top view row shows external row -scrollbackOffset.
        val externalRow = viewRow - scrollbackOffset
        return col to externalRow
    }

    /**
     * Build a codepoint-per-column array for [externalRow], handling wide chars as
     * codepoint + blank placeholder.  Used for word snapping.
     */
    private fun buildColCodepoints(externalRow: Int): IntArray? {
        val em  = emulator ?: return null
        val row = em.screen.getRow(externalRow) ?: return null
        val cols = em.mColumns
        val result = IntArray(cols) { 0x20 }
        val spaceUsed = row.spaceUsed
        var idx = 0; var col = 0
        while (idx < spaceUsed && col < cols) {
            var codePoint = row.mText[idx++].code
            if (java.lang.Character.isHighSurrogate(codePoint.toChar()) && idx < spaceUsed) {
                val lo = row.mText[idx].code
                // Rebuilds a supplementary code point from a UTF-16 pair, e.g. 0xD83D, 0xDE00
                // gives 0x3D * 0x400 + 0x200 + 0x10000 = 0x1F600. A high surrogate in the last
                // used slot is kept as the raw value.
                codePoint = (codePoint - 0xD800) * 0x400 + (lo - 0xDC00) + 0x10000
                idx++
            }
            val w = WcWidth.width(codePoint)
            if (w < 1) continue
            if (w == 1) {
                if (col < cols) result[col] = codePoint
            } else {
                if (col < cols) result[col++] = codePoint
                // A wide character fills two columns. The second is 0, which the word-snap loops
                // treat as a boundary just like a space.
                if (col < cols) result[col] = 0
            }
            col++
        }
        return result
    }

    /** Expand selection start to the beginning of the word containing [col]. */
    private fun snapToWordStart(col: Int, externalRow: Int): Int {
        val arr = buildColCodepoints(externalRow) ?: return col
        var c = col.coerceIn(0, arr.size - 1)
        if (arr[c] == ' '.code || arr[c] == 0) return c
        while (c > 0 && arr[c - 1] != ' '.code && arr[c - 1] != 0) c--
        return c
    }

    /** Expand selection end to the end of the word containing [col]. */
    private fun snapToWordEnd(col: Int, externalRow: Int): Int {
        val arr = buildColCodepoints(externalRow) ?: return col
        val n = arr.size - 1
        var c = col.coerceIn(0, n)
        if (arr[c] == ' '.code || arr[c] == 0) return c
        while (c < n && arr[c + 1] != ' '.code && arr[c + 1] != 0) c++
        return c
    }

    // ───────── selection helpers ─────────
    private data class NormSel(val sRow: Int, val sCol: Int, val eRow: Int, val eCol: Int)

    private fun normalizedSelection(): NormSel {
        /**
         * Handles can be dragged past each other. This orders the endpoints so that the start
         * comes before the end in reading order.
         */
        return if (selStartRow < selEndRow ||
                   (selStartRow == selEndRow && selStartCol <= selEndCol)) {
            NormSel(selStartRow, selStartCol, selEndRow, selEndCol)
        } else {
            NormSel(selEndRow, selEndCol, selStartRow, selStartCol)
        }
    }

    private fun isCellSelected(col: Int, externalRow: Int): Boolean {
        if (!inSelectionMode) return false
        val n = normalizedSelection()
        if (externalRow < n.sRow || externalRow > n.eRow) return false
        // Stream selection: the first row runs from sCol to the line end, the last row from the
        // line start to eCol, and middle rows are fully selected.
        return when {
            n.sRow == n.eRow -> col in n.sCol..n.eCol
            externalRow == n.sRow -> col >= n.sCol
            externalRow == n.eRow -> col <= n.eCol
            else -> true
        }
    }

    /** Extract selected text from the emulator buffer. */
    private fun extractSelectedText(): String {
        val em     = emulator ?: return ""
        val screen = em.screen
        val n      = normalizedSelection()
        val sb     = StringBuilder()
        for (row in n.sRow..n.eRow) {
            val startCol = if (row == n.sRow) n.sCol else 0
            val endCol   = if (row == n.eRow) n.eCol else em.mColumns - 1
            if (sb.isNotEmpty()) sb.append('\n')
            val text = screen.getSelectedText(startCol, row, endCol, row)
            // Drops the blank padding that fills each row out to the column count.
            sb.append(text.trimEnd())
        }
        return sb.toString().trim()
    }

    /** The currently selected text, or an empty string if no selection is active. */
    fun getSelectedText(): String = if (inSelectionMode) extractSelectedText() else ""

    // ───────── snapshot management ─────────

    /** Freeze or un-freeze the scrollback snapshot. */
    fun setSnapshotFrozen(frozen: Boolean) {
        if (frozen) {
            if (snapshotRows != null) return
            val em     = emulator ?: return
            val screen = em.screen
            val tRows  = screen.activeTranscriptRows
            val sRows  = em.mRows
            // One slot per history row plus one per screen row. Slot i holds external row i -
            // tRows, and rows that getRow returns null for stay null.
            val snap   = arrayOfNulls<RowSnapshot>(tRows + sRows)
            // Without an emulator lock, the snapshot synchronizes on the view itself, and onDraw
            // then takes no lock.
            val lock   = emulatorLock ?: this  // fallback: self-synchronize
            synchronized(lock) {
                for (i in snap.indices) {
                    val external = i - tRows
                    val row = screen.getRow(external) ?: continue
                    // Copies the text so output written after freezing cannot change what the
                    // snapshot draws.
                    val text   = row.mText.copyOf()
                    val styles = LongArray(em.mColumns) { col ->
                        row.getStyle(col)
                    }
                    snap[i] = RowSnapshot(text, styles, row.spaceUsed)
                }
            }
            snapshotRows           = snap
            snapshotTranscriptRows = tRows
            snapshotScreenRows     = sRows
            invalidate()
        } else {
            snapshotRows           = null
            snapshotTranscriptRows = 0
            snapshotScreenRows     = 0
            invalidate()
        }
    }

    /** Clear any active text selection and return to live-tail view. */
    fun clearSelection() {
        if (!inSelectionMode) return
        inSelectionMode   = false
        draggedHandle     = Handle.NONE
        scrollbackOffset  = 0
        // The setter only clears the baselines when the offset changes; a selection made
        // at offset 0 may have captured them.
        frozenHistorySize   = 0
        frozenLinesScrolled = 0L
        invalidate()
        onSelectionChanged?.invoke(null, null)
    }

    private fun notifySelectionChanged() {
        val cb = onSelectionChanged ?: return
        if (!inSelectionMode) { cb(null, null); return }
        val text = extractSelectedText()
        // A selection of only whitespace is reported as cleared, so no action bar is shown for it.
        if (text.isBlank()) { cb(null, null); return }
        cb(text, selectionAnchorRect())
    }

    /** On-screen rect spanning the current selection, used to anchor the action bar. */
    private fun selectionAnchorRect(): Rect {
        val n = normalizedSelection()
        // Rows above the viewport clamp to 0, so the anchor rect never starts above the view.
        val topRow    = (n.sRow + scrollbackOffset).coerceAtLeast(0)
        val bottomRow = (n.eRow + scrollbackOffset).coerceAtLeast(0)
        val top    = (topRow * cellHeight).toInt()
        val bottom = ((bottomRow + 1) * cellHeight).toInt()
        // Single-line selection → horizontal extent of just those cells. Multi-line →
        // full width.
        val left   = if (n.sRow == n.eRow) (n.sCol * cellWidth).toInt() else 0
        val right  = if (n.sRow == n.eRow) ((n.eCol + 1) * cellWidth).toInt() else width
        return Rect(left, top, right, bottom)
    }

    // ───────── selection handles ─────────
    // Two draggable dots at the start and end of the current selection.

    private enum class Handle { NONE, START, END, EXTEND_END }

    private var draggedHandle = Handle.NONE

    /** Visual radius of the handle dot, in dp. */
    private val handleRadiusDp = 8f
    /** Touch padding around the dot for easier grabbing, in dp. */
    private val handleHitSlopDp = 8f

    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = HANDLE_COLOR
        style = Paint.Style.FILL
    }
    private val handleStemPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = HANDLE_COLOR
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    /**
     * Where to draw a handle.
     *   - START: x on the left edge of the first selected cell.
     *   - END:   x on the right edge of the last selected cell.
     * In both cases the dot sits just below the bottom of its row.
     */
    private fun handleAnchorXY(col: Int, externalRow: Int, isStart: Boolean): Pair<Float, Float> {
        val viewRow = externalRow + scrollbackOffset
        val cellTop = viewRow * cellHeight
        val x = if (isStart) col * cellWidth else (col + 1) * cellWidth
        // The dot's centre sits 0.6 radius below the row's bottom. At density 2 the radius is 16
        // px, so the centre is 9.6 px below the row.
        val y = cellTop + cellHeight + (handleRadiusDp * resources.displayMetrics.density) * 0.6f
        return x to y
    }

    /**
     * Hit-test a touch point against the two handle dots.
     * Uses a generous slop so finger-pad imprecision doesn't matter.
     */
    private fun hitTestHandle(x: Float, y: Float): Handle {
        if (!inSelectionMode) return Handle.NONE
        val n   = normalizedSelection()
        val dp  = resources.displayMetrics.density
        // The hit box is a square of half-width (8 + 8) dp, which is 32 px at density 2. The start
        // handle is tested first, so it wins where the two boxes overlap.
        val rad = (handleRadiusDp + handleHitSlopDp) * dp
        val (hx1, hy1) = handleAnchorXY(n.sCol, n.sRow, isStart = true)
        if (abs(x - hx1) <= rad && abs(y - hy1) <= rad) return Handle.START
        val (hx2, hy2) = handleAnchorXY(n.eCol, n.eRow, isStart = false)
        if (abs(x - hx2) <= rad && abs(y - hy2) <= rad) return Handle.END
        return Handle.NONE
    }

    private fun drawHandles(canvas: Canvas) {
        if (!inSelectionMode) return
        val n   = normalizedSelection()
        val dp  = resources.displayMetrics.density
        val rad = handleRadiusDp * dp

        // Start handle: anchored at (sCol, sRow) left edge, dot below the cell.
        run {
            val (cx, cy) = handleAnchorXY(n.sCol, n.sRow, isStart = true)
            val viewTopY = (n.sRow + scrollbackOffset) * cellHeight
            canvas.drawLine(cx, viewTopY + cellHeight, cx, cy - rad, handleStemPaint)
            canvas.drawCircle(cx, cy, rad, handlePaint)
        }
        // End handle: anchored at (eCol, eRow) right edge, dot below the cell.
        run {
            val (cx, cy) = handleAnchorXY(n.eCol, n.eRow, isStart = false)
            val viewTopY = (n.eRow + scrollbackOffset) * cellHeight
            canvas.drawLine(cx, viewTopY + cellHeight, cx, cy - rad, handleStemPaint)
            canvas.drawCircle(cx, cy, rad, handlePaint)
        }
    }

    // ───────── layout ─────────
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // A zero-sized layout would give a 1x1 grid. It is ignored so the emulator is not resized
        // to that.
        if (w == 0 || h == 0) return
        val cols = (w / cellWidth).toInt().coerceAtLeast(1)
        val rows = (h / cellHeight).toInt().coerceAtLeast(1)
        // Only resize the emulator when not in live-tail mode and not scrolled back,
        // so an active scrollback position is left untouched; a size met while scrolled back
        // is fitted when the offset returns to 0.
        if (!isLiveTail && scrollbackOffset == 0) {
            synchronized(emulatorLock ?: this) { emulator?.resize(cols, rows, cellWidth.toInt().coerceAtLeast(1), cellHeight.toInt().coerceAtLeast(1)) }
            onSizeKnown?.invoke(cols, rows)
        }
        fitPending = scrollbackOffset != 0
        // Reallocate the render buffers for the new column count.
        renderColCodepoints   = IntArray(cols) { 0x20 }
        renderColIsWide       = BooleanArray(cols) { false }
        renderColIsPlaceholder = BooleanArray(cols) { false }
        invalidate()
    }

    // ───────── touch ─────────
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // If we already have a selection, decide whether this touch grabs a
                // handle (drag-to-resize), taps on the selected text, or taps elsewhere
                // (clear).
                if (inSelectionMode) {
                    val handle = hitTestHandle(event.x, event.y)
                    if (handle != Handle.NONE) {
                        // The hit test names the handles in reading order, so the ends are stored
                        // in that order before one is dragged.
                        normalizedSelection().let { selStartRow = it.sRow; selStartCol = it.sCol; selEndRow = it.eRow; selEndCol = it.eCol }
                        draggedHandle = handle
                        return true       // own this gesture; handle move/up below
                    }
                    // Tap on already-selected text → swallow (active selection stays).
                    val (col, row) = touchToExternalCell(event.x, event.y)
                    // Returning here keeps the event from the gesture detector, so touching the
                    // selection neither scrolls nor starts a new long-press selection.
                    if (isCellSelected(col, row)) return true
                    // Tap outside selection → clear and fall through to normal scroll.
                    clearSelection()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (inSelectionMode && draggedHandle != Handle.NONE) {
                    val (col, row) = touchToExternalCell(event.x, event.y)
                    when (draggedHandle) {
                        Handle.START -> {
                            // Acts only when the finger crosses into another cell, so the
                            // selection callback is not repeated for sub-cell movement.
                            if (col != selStartCol || row != selStartRow) {
                                selStartCol = col; selStartRow = row
                                invalidate(); notifySelectionChanged()
                            }
                        }
                        // The drag that continues the long-press gesture behaves like dragging the
                        // end handle.
                        Handle.END, Handle.EXTEND_END -> {
                            if (col != selEndCol || row != selEndRow) {
                                selEndCol = col; selEndRow = row
                                invalidate(); notifySelectionChanged()
                            }
                        }
                        Handle.NONE -> {}
                    }
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (inSelectionMode && draggedHandle != Handle.NONE) {
                    draggedHandle = Handle.NONE
                    // Selection covering only blank text → treat as cancel.
                    val text = extractSelectedText()
                    // A drag that leaves only whitespace selected ends the selection.
                    if (text.isBlank()) {
                        clearSelection()
                    } else {
                        // Re-anchor the action bar to the new rect.
                        notifySelectionChanged()
                    }
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                if (inSelectionMode && draggedHandle != Handle.NONE) {
                    // A cancelled drag keeps the selection as it was last moved and sends no
                    // callback.
                    draggedHandle = Handle.NONE
                    invalidate()
                    return true
                }
            }
        }
        // Every event not consumed above goes to the detector. Returning true keeps the MOVE and
        // UP events of this gesture coming to the view.
        gestureDetector.onTouchEvent(event)
        return true
    }

    private val gestureDetector = GestureDetector(context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                if (isLiveTail || inSelectionMode) return false
                // Finger moves UP → dy > 0 → scroll toward newer lines → decrease offset.
                // The part of a row left over is kept for the next event.
                val rowsMoved = scrollRemainder + dy * SCROLL_SENSITIVITY / cellHeight
                val deltaRows = rowsMoved.toInt()
                scrollRemainder = rowsMoved - deltaRows
                if (deltaRows != 0) {
                    overScroller.abortAnimation()
                    scrollbackOffset -= deltaRows
                }
                return true
            }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                if (isLiveTail || inSelectionMode) return false
                // The scroller works in rows: position is the offset and velocity is rows per
                // second. Its range is 0 to the history size, and a downward finger fling
                // increases the offset into history.
                val velY = (vy * SCROLL_SENSITIVITY / cellHeight).toInt()
                overScroller.fling(0, scrollbackOffset, 0, velY, 0, 0, 0, getMaxScrollbackOffset())
                startScrollAnimation()
                return true
            }
            override fun onLongPress(e: MotionEvent) {
                // Long-press enters selection mode.  Snap to word boundaries if possible.
                if (isLiveTail) return
                val (col, row) = touchToExternalCell(e.x, e.y)
                val wordStart = snapToWordStart(col, row)
                val wordEnd   = snapToWordEnd(col, row)
                inSelectionMode = true
                selStartCol = wordStart; selStartRow = row
                selEndCol   = wordEnd;   selEndRow   = row
                // A drag that continues this gesture extends the end of the selection.
                draggedHandle = Handle.EXTEND_END
                // Capture baseline so we compensate for data written while selecting.
                // Fresh snapshot if we're at the bottom, preserve existing baseline otherwise.
                if (scrollbackOffset == 0 && frozenHistorySize == 0) {
                    val screen = emulator?.screen
                    if (screen != null) {
                        frozenHistorySize   = screen.activeTranscriptRows
                        frozenLinesScrolled = screen.totalLinesScrolled
                    }
                }
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                invalidate()
                notifySelectionChanged()
            }
        }
    )

    /** Maximum scrollback offset (rows of history available). */
    private fun getMaxScrollbackOffset(): Int {
        return emulator?.screen?.activeTranscriptRows ?: 0
    }

    // ───────── draw ─────────
    override fun onDraw(canvas: Canvas) {
        val em = emulator ?: return   // no emulator → draw nothing
        val lock = emulatorLock
        if (lock != null) {
            synchronized(lock) { drawScreen(canvas, em) }
        } else {
            drawScreen(canvas, em)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops pending animation frames so none run after detach.
        removeCallbacks(scrollAnimationRunnable)
        overScroller.abortAnimation()
        scrollAnimating = false
    }

    private fun drawScreen(canvas: Canvas, em: TerminalEmulator) {
        val screen    = em.screen
        val screenR   = em.mRows
        val cols      = em.mColumns
        bgPaint.color = DEFAULT_BG
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        val visibleRows = (height / cellHeight).toInt().coerceAtLeast(1)
        // At the bottom the last visibleRows rows of the screen are shown. If the view is taller
        // than the screen, firstRow is negative and the top rows come from history.
        val firstRow    = if (isLiveTail || scrollbackOffset == 0) {
            screenR - visibleRows
        } else {
            -scrollbackOffset
        }
        // While a baseline is held, the history limit stays at the captured size, unless
        // onTerminalLinesAdded has raised it.
        val historyCount = if (frozenHistorySize > 0) frozenHistorySize
                           else screen.activeTranscriptRows

        for (vr in 0 until visibleRows) {
            val externalRow = firstRow + vr
            // Skips view rows above the oldest history row or below the last screen row. They keep
            // the default background.
            if (externalRow < -historyCount || externalRow >= screenR) continue
            drawRow(canvas, em, screen, externalRow, vr, cols)
        }

        // Selection handles painted last, on top of text.
        drawHandles(canvas)
    }

    private fun drawRow(canvas: Canvas, em: TerminalEmulator, screen: TerminalBuffer,
                        externalRow: Int, rowInView: Int, emCols: Int) {
        val rowText: CharArray
        val spaceUsed: Int
        val getStyleAt: (Int) -> Long

        val snap = snapshotRows
        if (snap != null) {
            // Snapshot index 0 is the oldest history row. With 100 transcript rows captured,
            // external row -100 maps to index 0 and external row 0 to index 100.
            val snapIdx = snapshotTranscriptRows + externalRow
            if (snapIdx < 0 || snapIdx >= snap.size) return
            val s = snap[snapIdx] ?: return
            rowText  = s.text; spaceUsed = s.spaceUsed
            // Columns past the captured style array draw with style 0.
            getStyleAt = { col -> if (col < s.styles.size) s.styles[col] else 0L }
        } else {
            val row = screen.getRow(externalRow) ?: return
            rowText = row.mText; spaceUsed = row.spaceUsed
            getStyleAt = { col ->
                try { row.getStyle(col) } catch (e: ArrayIndexOutOfBoundsException) { 0L }
            }
        }

        val top = rowInView * cellHeight

        // The emulator may have more columns than the view had at its last size change. The
        // buffers grow to fit.
        if (renderColCodepoints.size < emCols) {
            renderColCodepoints   = IntArray(emCols) { 0x20 }
            renderColIsWide       = BooleanArray(emCols) { false }
            renderColIsPlaceholder = BooleanArray(emCols) { false }
        }
        val colCodepoints   = renderColCodepoints
        val colIsWide       = renderColIsWide
        val colIsPlaceholder = renderColIsPlaceholder

        // Build column map — handle wide chars (CJK etc.) as [codepoint, placeholder-slot].
        colCodepoints.fill(0x20); colIsWide.fill(false); colIsPlaceholder.fill(false)
        var idx = 0; var col = 0
        while (idx < spaceUsed && col < emCols) {
            var codePoint = rowText[idx++].code
            if (java.lang.Character.isHighSurrogate(codePoint.toChar()) && idx < spaceUsed) {
                val lo = rowText[idx].code
                // Same surrogate-pair decoding as buildColCodepoints, e.g. 0xD83D, 0xDE00 gives
                // 0x1F600.
                codePoint = (codePoint - 0xD800) * 0x400 + (lo - 0xDC00) + 0x10000
                idx++
            }
            val w = WcWidth.width(codePoint)
            // Zero-width and non-printing code points take no column, so the following character
            // lands in the same column they would have had.
            if (w < 1) continue
            if (w == 1) {
                if (col < emCols) colCodepoints[col] = codePoint
            } else {
                if (col < emCols) { colCodepoints[col] = codePoint; colIsWide[col] = true; col++ }
                if (col < emCols)   colIsPlaceholder[col] = true
            }
            col++
        }

        // Render column by column.
        for (c in 0 until emCols.coerceAtMost(colCodepoints.size)) {
            // The placeholder column is covered by the wide character's double-width cell.
            if (c < colIsPlaceholder.size && colIsPlaceholder[c]) continue
            val style = getStyleAt(c)
            val effect = TextStyle.decodeEffect(style)
            var fg = TextStyle.decodeForeColor(style)
            var bg = TextStyle.decodeBackColor(style)

            val bold: Boolean = (effect and TextStyle.CHARACTER_ATTRIBUTE_BOLD) != 0
            // Bold moves palette colours 0–7 to their bright variants 8–15. Truecolor and
            // default-colour values are left alone.
            if (bold && fg >= 0 && fg < 8) fg += 8

            // Inverse swaps colours after the bold brightening, so bold inverse text gets the
            // bright colour as its background.
            if (effect and TextStyle.CHARACTER_ATTRIBUTE_INVERSE != 0) {
                val tmp = fg; fg = bg; bg = tmp
            }

            fgPaint.isFakeBoldText = bold
            var colFg = resolveColor(em, fg, isForeground = true)
            var colBg = resolveColor(em, bg, isForeground = false)
            // Selection overrides all cell colours, including inverse.
            if (isCellSelected(c, externalRow)) { colBg = SELECTION_BG; colFg = DEFAULT_FG }

            val left  = c * cellWidth
            val right = left + (if (c < colIsWide.size && colIsWide[c]) cellWidth * 2 else cellWidth)
            bgPaint.color = colBg
            canvas.drawRect(left, top, right, top + cellHeight, bgPaint)

            val cp = if (c < colCodepoints.size) colCodepoints[c] else 0x20
            // Blanks and control values are not drawn as text, but their background and selection
            // colour were already painted.
            if (cp > 0x20) {
                fgPaint.color = colFg
                canvas.drawText(String(java.lang.Character.toChars(cp)), left, top + baseline, fgPaint)
                if (effect and TextStyle.CHARACTER_ATTRIBUTE_UNDERLINE != 0) {
                    canvas.drawLine(left, top + cellHeight - 1f, right, top + cellHeight - 1f, fgPaint)
                }
            }
        }
    }

    /**
     * Resolve a Termux palette index or truecolor value to ARGB.
     *
     * The default foreground/background aliases map to DEFAULT_FG/DEFAULT_BG; other
     * indices within the palette are resolved via the live color table.
     */
    private fun resolveColor(em: TerminalEmulator, argb: Int, isForeground: Boolean): Int =
        when {
            // The value already has full alpha and is used as a truecolor ARGB value.
            argb and 0xFF000000.toInt() == 0xFF000000.toInt() -> argb or 0xFF000000.toInt()
            argb == TextStyle.COLOR_INDEX_FOREGROUND -> DEFAULT_FG
            argb == TextStyle.COLOR_INDEX_BACKGROUND -> DEFAULT_BG
            // Palette indices are read from the emulator's current colour table, so palette
            // changes made by the emulator show up.
            argb in 0 until TextStyle.NUM_INDEXED_COLORS ->
                em.mColors.mCurrentColors[argb]
            else -> if (isForeground) DEFAULT_FG else DEFAULT_BG
        }

    companion object {
        @JvmStatic
        var DEFAULT_FG    = 0xFFF1F1F1.toInt()
        @JvmStatic
        var DEFAULT_BG    = 0xFF000000.toInt()
        val SELECTION_BG  = 0xFF264F78.toInt()
        val HANDLE_COLOR  = 0xFF4FC3F7.toInt()
    }
}
