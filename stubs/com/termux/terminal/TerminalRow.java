// Stand-in replacement for the Termux terminal library (com.termux.terminal), which no registry
// here serves: written for this project from its callers, with only the members they use.
package com.termux.terminal;

import java.util.Arrays;

/**
 * One line of the terminal. Cells hold a code point each (0 in the right half of a wide
 * character) and a style; {@link #mText} holds the same line packed as UTF-16, each wide character
 * once, and is brought up to date by the emulator after every change ({@link #pack()}).
 */
public final class TerminalRow {
    /** The line's characters in column order, {@link #getSpaceUsed()} of them in use. */
    public char[] mText;
    int[] mCodePoints;
    long[] mStyle;
    /** True when the text ran on into the next line by auto-wrap. */
    boolean mLineWrap;
    boolean mDirty;
    private int mSpaceUsed;

    TerminalRow(int columns, long style) {
        mCodePoints = new int[columns];
        mStyle = new long[columns];
        mText = new char[2 * columns];
        Arrays.fill(mCodePoints, ' ');
        Arrays.fill(mStyle, style);
        pack();
    }

    public int getSpaceUsed() {
        return mSpaceUsed;
    }

    public long getStyle(int column) {
        return mStyle[column];
    }

    int columns() {
        return mCodePoints.length;
    }

    /** Blanks columns [from, to) with the given style. */
    void clear(int from, int to, long style) {
        from = Math.max(0, from);
        to = Math.min(columns(), to);
        if (from >= to) return;
        splitWide(from);
        splitWide(to - 1);
        Arrays.fill(mCodePoints, from, to, ' ');
        Arrays.fill(mStyle, from, to, style);
        if (to == columns()) mLineWrap = false;
        mDirty = true;
    }

    /** Puts a code point of width 1 or 2 at the column (a wide one needs the next column too). */
    void setChar(int column, int codePoint, int width, long style) {
        splitWide(column);
        if (width == 2) splitWide(column + 1);
        mCodePoints[column] = codePoint;
        mStyle[column] = style;
        if (width == 2) {
            mCodePoints[column + 1] = 0;
            mStyle[column + 1] = style;
        }
        mDirty = true;
    }

    /** A wide character that the column is half of becomes a blank, so no half stays behind. */
    private void splitWide(int column) {
        if (mCodePoints[column] == 0) {
            mCodePoints[column - 1] = ' ';
        } else if (column + 1 < columns() && mCodePoints[column + 1] == 0) {
            mCodePoints[column + 1] = ' ';
        }
    }

    boolean isBlank() {
        for (int cp : mCodePoints) if (cp != ' ') return false;
        return true;
    }

    /** Cuts or pads the row to the new width. */
    void resize(int columns, long style) {
        int old = columns();
        if (old == columns) return;
        // A wide character whose right half is cut off becomes a blank.
        if (columns < old && mCodePoints[columns] == 0) mCodePoints[columns - 1] = ' ';
        mCodePoints = Arrays.copyOf(mCodePoints, columns);
        mStyle = Arrays.copyOf(mStyle, columns);
        mText = new char[2 * columns];
        if (columns > old) {
            Arrays.fill(mCodePoints, old, columns, ' ');
            Arrays.fill(mStyle, old, columns, style);
        }
        mDirty = true;
    }

    /** Rebuilds {@link #mText} from the cells. */
    void pack() {
        int n = 0;
        for (int cp : mCodePoints) {
            if (cp != 0) n += Character.toChars(cp, mText, n);
        }
        mSpaceUsed = n;
        mDirty = false;
    }
}
