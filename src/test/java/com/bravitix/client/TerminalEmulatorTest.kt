/*
 * Tests the terminal emulator by feeding it bytes and reading back row text, cell styles, the
 * scroll history and the replies it writes to its output. The later tests attach the emulator to a
 * TerminalView and run under Robolectric, checking drawing through a Canvas that records calls,
 * long-press and handle selection, and how a resize is held off while scrolled back. The replies
 * buffer is fresh in each test, because JUnit makes a new instance of the class for every test
 * method.
 */
package com.bravitix.client

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TerminalOutput
import com.termux.terminal.TextStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TerminalEmulatorTest {
    /**
     * Collects the bytes the emulator sends back to the host, such as the cursor position report
     * checked in cursorMovesEraseAndReport.
     */
    private val replies = ByteArrayOutputStream()

    /**
     * Only write is recorded. Title, clipboard, bell and colour callbacks are ignored because no
     * test looks at them.
     */
    private val output = object : TerminalOutput() {
        override fun write(data: ByteArray, offset: Int, count: Int) = replies.write(data, offset, count)
        override fun titleChanged(oldTitle: String?, newTitle: String?) {}
        override fun onCopyTextToClipboard(text: String?) {}
        override fun onPasteTextFromClipboard() {}
        override fun onBell() {}
        override fun onColorsChanged() {}
    }

    /**
     * transcript is how many history rows are kept above the screen. Once it is full, the oldest
     * rows are dropped.
     */
    private fun emulator(cols: Int, rows: Int, transcript: Int = 100) =
        TerminalEmulator(output, cols, rows, 1, 1, transcript, NoOpTerminalSessionClient())

    /**
     * toByteArray uses UTF-8, so multi-byte characters reach the emulator in a single append call
     * here.
     */
    private fun TerminalEmulator.feed(s: String) = s.toByteArray().let { append(it, it.size) }
    /**
     * Reads one row from column 0 to the last column. A negative row reads the transcript, and the
     * returned text comes back without trailing blanks.
     */
    private fun TerminalEmulator.line(row: Int) = screen.getSelectedText(0, row, mColumns - 1, row)

    @Test
    fun gameBytesBecomeStyledRows() {
        val em = emulator(10, 4)
        // With auto-wrap off, characters written past the last column overwrite that column
        // instead of starting a new row.
        em.feed("\u001b[?7l") // GameSession turns auto-wrap off on connect, then appends wrapped lines
        val bytes = ("\u001b[1;31mHP\u001b[0m 世界 é\r\n" +
            "\u001b[38;5;200mx\u001b[48;2;1;2;3my\u001b[39;49mz\r\n0123456789AB").toByteArray()
        // Feeding one byte at a time splits the UTF-8 sequences for 世, 界 and é, so the decoder
        // must carry partial characters across calls.
        for (b in bytes) em.append(byteArrayOf(b), 1) // characters split across appends
        // Third row: "0123456789" fills all 10 columns, then A and B each land on column 9,
        // leaving "012345678B".
        assertEquals(listOf("HP 世界 é", "xyz", "012345678B", ""), (0..3).map { em.line(it) })
        val row = em.screen.getRow(0)!!
        // H, P, blank, 世 (2 columns), 界 (2 columns), blank, é and a trailing blank span 10
        // columns, yet mText holds each wide character only once.
        assertEquals("HP 世界 é ", String(row.mText, 0, row.spaceUsed)) // wide chars once, 10 columns
        // Column 1 is P, written under bold and colour index 1. Column 8 is é, written after the
        // reset, so it has the default foreground.
        assertEquals(1, TextStyle.decodeForeColor(row.getStyle(1)))
        assertEquals(TextStyle.CHARACTER_ATTRIBUTE_BOLD, TextStyle.decodeEffect(row.getStyle(1)))
        assertEquals(TextStyle.COLOR_INDEX_FOREGROUND, TextStyle.decodeForeColor(row.getStyle(8)))
        // Row 1 holds x in 256-colour index 200, then y with a 24-bit background (1,2,3) packed as
        // ARGB, then z after 39;49 restored the defaults.
        val styles = em.screen.getRow(1)!!.let { r -> (0..2).map { r.getStyle(it) } }
        assertEquals(200, TextStyle.decodeForeColor(styles[0]))
        assertEquals(0xFF010203.toInt(), TextStyle.decodeBackColor(styles[1]))
        assertEquals(TextStyle.NORMAL, styles[2])
    }

    @Test
    fun cursorMovesEraseAndReport() {
        val em = emulator(10, 3)
        em.feed("abcdefghij\r\nline two\r\nthird")
        // Trace: 1;3H then K keeps "ab". 2;6H then 1K blanks columns 1 to 6 of "line two". 3;1H
        // then 2C moves to column 3, where X replaces i. 6n then reports row 3, column 4
        // (1-based).
        em.feed("\u001b[1;3H\u001b[K\u001b[2;6H\u001b[1K\u001b[3;1H\u001b[2CX\u001b[6n")
        assertEquals(listOf("ab", "      wo", "thXrd"), (0..2).map { em.line(it) })
        assertEquals("\u001b[3;4R", replies.toString())
        // 2J clears every screen row, and the assertion below checks all three are empty.
        em.feed("\u001b[2J")
        assertEquals(listOf("", "", ""), (0..2).map { em.line(it) })
    }

    @Test
    fun transcriptScrollsAndSelectionJoinsWrappedRows() {
        val em = emulator(5, 2, transcript = 3)
        // Six lines, each ending in CRLF, fill 7 rows on a 2-row screen, so 5 rows scroll off.
        // Only the last 3 (l3, l4, l5) stay in the transcript, with l6 on row 0.
        for (i in 1..6) em.feed("l$i\r\n")
        assertEquals(5L, em.screen.totalLinesScrolled)
        assertEquals(3, em.screen.activeTranscriptRows)
        assertEquals(listOf("l3", "l4", "l5", "l6"), (-3..0).map { em.line(it) })
        // Rows above the kept transcript and below the screen both give null rather than throwing.
        assertNull(em.screen.getRow(-4))
        assertNull(em.screen.getRow(2))
        // On row 1, "abcde" fills the row and "fgh" wraps onto a new row, scrolling once more.
        // That leaves l4..l6 in history and the wrapped line on rows 0 and 1.
        em.feed("abcdefgh") // auto-wrap is on by default
        assertEquals(6L, em.screen.totalLinesScrolled) // still counting with the transcript full
        // Rows joined by a wrap come back without a newline, so from l5 to the end of row 1 the
        // text is l5, l6 and then "abcdefgh".
        assertEquals("l5\nl6\nabcdefgh", em.screen.getSelectedText(0, -2, 4, 1))
        // From column 1 of row 0 to column 1 of row 1 the selection takes "bcde" plus "fg".
        assertEquals("bcdefg", em.screen.getSelectedText(1, 0, 1, 1))
    }

    @Test
    fun resizeMovesRowsToHistoryAndBack() {
        val em = emulator(6, 4)
        em.feed("one\r\ntwo\r\nthree")
        // Narrowing to 4×2 pushes "one" into the transcript, and only four columns of "three"
        // remain visible on row 1.
        em.resize(4, 2, 1, 1)
        assertEquals(listOf("one", "two", "thre"), (-1..1).map { em.line(it) })
        // Widening back to 6×4 brings the history row back onto the screen, so the transcript is
        // empty again.
        em.resize(6, 4, 1, 1)
        assertEquals(0, em.screen.activeTranscriptRows)
        // The cursor sits in the fourth column of the third row, so X replaces the last visible
        // character of the narrowed "thre".
        em.feed("X")
        assertEquals(listOf("one", "two", "thrX", ""), (0..3).map { em.line(it) })
    }

    @Test
    fun viewDrawsColoursAndSelectsWordOnLongPress() {
        val view = TerminalView(RuntimeEnvironment.getApplication())
        val em = emulator(80, 24)
        view.emulator = em
        // Laying the view out at 20×3 cells resizes the 80×24 emulator to fit, as the next
        // assertion shows.
        view.layout(0, 0, (20 * view.cellWidth).toInt(), (3 * view.cellHeight).toInt())
        assertEquals(20 to 3, em.mColumns to em.mRows)
        // Cells: H=0, i=1, blank=2, !=3 (inverse), blank=4, then "word" in columns 5 to 8.
        em.feed("\u001b[41;1;33mHi\u001b[0m \u001b[7m!\u001b[0m word")
        val rects = HashMap<Int, Int>()
        val texts = HashMap<Int, Pair<String, Int>>()
        // Records only background rectangles on the first row that are at most one cell wide, plus
        // each text run, keyed by the cell its x falls in.
        val canvas = object : Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(l: Float, t: Float, r: Float, b: Float, p: Paint) {
                val cell = (l / view.cellWidth).toInt()
                if (t < view.cellHeight && r - l <= view.cellWidth) rects[cell] = p.color
            }
            override fun drawText(text: String, x: Float, y: Float, p: Paint) {
                texts[(x / view.cellWidth).toInt()] = text to p.color
            }
        }
        view.draw(canvas)
        assertEquals(0xFFCD0000.toInt(), rects[0]) // red background
        assertEquals("H" to 0xFFFFFF00.toInt(), texts[0]) // bold yellow drawn bright
        // Inverse swaps the colours: the cell's background is drawn in the default foreground and
        // its text in the default background.
        assertEquals(TerminalView.DEFAULT_FG, rects[3]) // inverse
        assertEquals("!" to TerminalView.DEFAULT_BG, texts[3])

        var selected: String? = null
        view.onSelectionChanged = { text, _ -> selected = text }
        // 6.5 cells is the middle of column 6, the o inside "word".
        val x = 6.5f * view.cellWidth
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, view.cellHeight / 2, 0))
        // Idling the main looper for 2 s lets the delayed long-press run, which selects the whole
        // word under the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("word", selected)
    }

    /**
     * ms becomes the event time, which the slow-drag test uses to space its moves apart.
     */
    private fun touch(view: TerminalView, action: Int, x: Float, y: Float, ms: Long = 0) =
        view.onTouchEvent(MotionEvent.obtain(0, ms, action, x, y, 0))

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics: handles and text sit cells apart
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    @Test
    fun aSelectionKeepsItsTextThroughHandleSwapsAndNewOutput() {
        val view = TerminalView(RuntimeEnvironment.getApplication())
        val em = emulator(20, 3)
        view.emulator = em
        // 20.5 × 3.5 cells gives a 20×3 grid. The extra half cell keeps rounding from losing a
        // column or row.
        view.layout(0, 0, (20.5f * view.cellWidth).toInt(), (3.5f * view.cellHeight).toInt())
        // Four lines on three rows push "zero" into history, leaving "alpha beta" on row 0.
        em.feed("zero\r\nalpha beta\r\nthree\r\nfour")
        val (cw, ch) = view.cellWidth to view.cellHeight
        touch(view, MotionEvent.ACTION_DOWN, 7.5f * cw, ch / 2) // long-press "beta"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The long-press selects "beta" (columns 6 to 9). Dragging its end to column 2, before the
        // start, swaps the ends, so columns 2 to 6 give "pha b".
        touch(view, MotionEvent.ACTION_MOVE, 2.5f * cw, ch / 2) // its end dragged before its start
        touch(view, MotionEvent.ACTION_UP, 2.5f * cw, ch / 2)
        assertEquals("pha b", view.getSelectedText())
        // A point 0.6 × 8 dp below the bottom of row 0, where the left handle is touched.
        val handleY = ch + 8 * view.resources.displayMetrics.density * 0.6f
        // Moving the left handle from column 2 to column 4 leaves columns 4 to 6, "a b".
        touch(view, MotionEvent.ACTION_DOWN, 2 * cw, handleY) // the left handle
        touch(view, MotionEvent.ACTION_MOVE, 4.5f * cw, ch / 2)
        touch(view, MotionEvent.ACTION_UP, 4.5f * cw, ch / 2)
        assertEquals("a b", view.getSelectedText())
        // Two more lines scroll the screen up by two rows. onTerminalLinesAdded must shift the
        // selection with them, or the same cells would read different text.
        em.feed("\r\nfive\r\nsix")
        view.onTerminalLinesAdded()
        assertEquals("a b", view.getSelectedText())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    @Test
    fun aSlowDragScrollsBackAndASizeMetThereIsFittedAtTheBottom() {
        val view = TerminalView(RuntimeEnvironment.getApplication())
        val em = emulator(80, 24)
        view.emulator = em
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // 20.5 × 3.5 cells again gives 20×3 once the activity lays the view out.
        activity.setContentView(view, ViewGroup.LayoutParams((20.5f * view.cellWidth).toInt(), (3.5f * view.cellHeight).toInt()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(20 to 3, em.mColumns to em.mRows)
        for (i in 1..30) em.feed("line $i\r\n")
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        // 40 moves of 4 px, each 100 ms apart, add up to 160 px. Every step is shorter than one
        // row, so the view has to accumulate them.
        for (i in 1..40) touch(view, MotionEvent.ACTION_MOVE, 10f, 10f + 4 * i, 100L * i) // 4 px a step, under a row
        touch(view, MotionEvent.ACTION_UP, 10f, 170f, 4100)
        // The expected offset is 1.5 times the rows dragged (160 px divided by the cell height),
        // within one row.
        assertEquals(160 * 1.5f / view.cellHeight, view.scrollbackOffset.toFloat(), 1f)
        view.layoutParams = view.layoutParams.apply { width = (10.5f * view.cellWidth).toInt() }
        shadowOf(Looper.getMainLooper()).idle()
        // While scrolled back, the narrower layout does not resize the emulator, so it keeps 20
        // columns.
        assertEquals(20, em.mColumns) // kept while scrolled back
        // Returning to the bottom applies the pending size: 10.5 cells becomes 10 columns.
        view.scrollbackOffset = 0
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10, em.mColumns)
    }
}
