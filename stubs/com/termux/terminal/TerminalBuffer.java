// Stand-in replacement for the Termux terminal library (com.termux.terminal), which no registry
// here serves: written for this project from its callers, with only the members they use.
package com.termux.terminal;

/**
 * The screen rows plus a transcript (history) of scrolled-off rows, kept in one ring. External
 * row numbers: 0 until rows is the screen, -1 the newest history row, -activeTranscriptRows the
 * oldest.
 */
public final class TerminalBuffer {
    private TerminalRow[] mLines;
    private final int mTranscriptRows;
    private int mColumns;
    private int mScreenRows;
    /** Ring index of screen row 0. */
    private int mScreenFirstRow;
    private int mActiveTranscriptRows;
    private long mTotalLinesScrolled;

    TerminalBuffer(int columns, int transcriptRows, int screenRows, long style) {
        mTranscriptRows = Math.max(0, transcriptRows);
        mColumns = columns;
        mScreenRows = screenRows;
        mLines = new TerminalRow[mTranscriptRows + screenRows];
        for (int i = 0; i < screenRows; i++) mLines[i] = new TerminalRow(columns, style);
    }

    /** How many history rows are filled (up to the transcript size). */
    public int getActiveTranscriptRows() {
        return mActiveTranscriptRows;
    }

    /** Every row ever scrolled into history; keeps counting once the transcript is full. */
    public long getTotalLinesScrolled() {
        return mTotalLinesScrolled;
    }

    /** The row at an external row number, or null outside history and screen. */
    public TerminalRow getRow(int row) {
        if (row < -mActiveTranscriptRows || row >= mScreenRows) return null;
        return mLines[index(row)];
    }

    private int index(int row) {
        return ((mScreenFirstRow + row) % mLines.length + mLines.length) % mLines.length;
    }

    /**
     * The text from (x1, y1) to (x2, y2), columns inclusive; a row ends with a line break unless
     * it wrapped into the next, and the blanks at its end are dropped.
     */
    public String getSelectedText(int x1, int y1, int x2, int y2) {
        StringBuilder sb = new StringBuilder();
        for (int y = y1; y <= y2; y++) {
            TerminalRow row = getRow(y);
            if (row == null) continue;
            int to = Math.min(y == y2 ? x2 : mColumns - 1, mColumns - 1);
            for (int x = Math.max(0, y == y1 ? x1 : 0); x <= to; x++) {
                int cp = row.mCodePoints[x];
                if (cp != 0) sb.appendCodePoint(cp);
            }
            if (y < y2 && row.mLineWrap) continue;
            int end = sb.length();
            while (end > 0 && sb.charAt(end - 1) == ' ') end--;
            sb.setLength(end);
            if (y < y2) sb.append('\n');
        }
        return sb.toString();
    }

    /** Scrolls rows [top, bottom) up one; the whole screen scrolls its top row into history. */
    void scrollUp(int top, int bottom, long style) {
        if (top == 0 && bottom == mScreenRows) {
            mScreenFirstRow = index(1);
            int last = index(bottom - 1);
            if (mLines[last] == null) mLines[last] = new TerminalRow(mColumns, style);
            mActiveTranscriptRows = Math.min(mActiveTranscriptRows + 1, mTranscriptRows);
            mTotalLinesScrolled++;
        } else {
            TerminalRow first = mLines[index(top)];
            for (int r = top; r < bottom - 1; r++) mLines[index(r)] = mLines[index(r + 1)];
            mLines[index(bottom - 1)] = first;
        }
        mLines[index(bottom - 1)].clear(0, mColumns, style);
    }

    /** Scrolls rows [top, bottom) down one, a blank row coming in at the top. */
    void scrollDown(int top, int bottom, long style) {
        TerminalRow last = mLines[index(bottom - 1)];
        for (int r = bottom - 1; r > top; r--) mLines[index(r)] = mLines[index(r - 1)];
        mLines[index(top)] = last;
        last.clear(0, mColumns, style);
    }

    void clearTranscript() {
        mActiveTranscriptRows = 0;
    }

    /**
     * New size: the line of the cursor and any text above it stay; lines that no longer fit go
     * into history, and a taller screen takes lines back from it. Returns the cursor's new row.
     */
    int resize(int columns, int screenRows, int cursorRow, long style) {
        int end = cursorRow + 1;
        for (int r = mScreenRows - 1; r > cursorRow; r--) {
            if (!getRow(r).isBlank()) {
                end = r + 1;
                break;
            }
        }
        end = Math.min(end, cursorRow + screenRows); // the cursor stays on the screen
        int count = mActiveTranscriptRows + end;
        int screenStart = Math.max(0, count - screenRows);
        int history = Math.min(screenStart, mTranscriptRows);
        TerminalRow[] lines = new TerminalRow[mTranscriptRows + screenRows];
        for (int i = 0; i < history + screenRows; i++) {
            int old = screenStart - history + i - mActiveTranscriptRows;
            TerminalRow row = old < end ? getRow(old) : null;
            if (row == null) row = new TerminalRow(columns, style);
            row.resize(columns, style);
            lines[i] = row;
        }
        int newCursorRow = mActiveTranscriptRows + cursorRow - screenStart;
        mLines = lines;
        mColumns = columns;
        mScreenRows = screenRows;
        mScreenFirstRow = history;
        mActiveTranscriptRows = history;
        return newCursorRow;
    }

    /** Brings the packed text of every changed row up to date, looking back {@code history} rows. */
    void pack(int history) {
        for (int r = -Math.min(history, mActiveTranscriptRows); r < mScreenRows; r++) {
            TerminalRow row = getRow(r);
            if (row.mDirty) row.pack();
        }
    }
}
