// Stand-in replacement for the Termux terminal library (com.termux.terminal), which no registry
// here serves: written for this project from its callers, with only the members they use.
package com.termux.terminal;

import java.nio.charset.StandardCharsets;

/**
 * A VT100/xterm-style emulator for what a game sends: UTF-8 text (a character may be split across
 * {@link #append} calls), CR, LF, BS, TAB, BEL, SGR (bold, underline, inverse, 16/256/true
 * colours, default colours), cursor movement, erase in line and display, scroll margins, save and
 * restore cursor, auto-wrap on/off ({@code ESC[?7h/l}) and the cursor position report. The screen
 * scrolls into a transcript of {@code transcriptRows} lines. Other sequences are read and ignored.
 */
public final class TerminalEmulator {
    private static final int NORMAL = 0, ESC = 1, CSI = 2, OSC = 3, SKIP_ONE = 4;
    private static final int MAX_ARGS = 16;

    public int mColumns;
    public int mRows;
    public final TerminalColors mColors = new TerminalColors();

    private final TerminalOutput mOutput;
    private final TerminalBuffer mScreen;

    private int mCursorRow, mCursorCol;
    /** Set after a character lands in the last column: the next one wraps first (auto-wrap). */
    private boolean mAboutToWrap;
    private boolean mAutoWrap = true;
    private int mForeColor = TextStyle.COLOR_INDEX_FOREGROUND;
    private int mBackColor = TextStyle.COLOR_INDEX_BACKGROUND;
    private int mEffect;
    private int mTopMargin, mBottomMargin;
    private int mSavedRow, mSavedCol, mSavedFore, mSavedBack, mSavedEffect;

    private int mState = NORMAL;
    private final int[] mArgs = new int[MAX_ARGS];
    private int mArgIndex;
    private int mPrivateMarker, mIntermediate;

    private int mUtf8Left, mUtf8CodePoint, mUtf8Min;

    /** The cell size and the client are not needed by this emulator. */
    public TerminalEmulator(TerminalOutput output, int columns, int rows, int cellWidth, int cellHeight,
                            int transcriptRows, TerminalSessionClient client) {
        mOutput = output;
        mColumns = Math.max(1, columns);
        mRows = Math.max(1, rows);
        mBottomMargin = mRows;
        mScreen = new TerminalBuffer(mColumns, transcriptRows, mRows, TextStyle.NORMAL);
        saveCursor();
    }

    public TerminalBuffer getScreen() {
        return mScreen;
    }

    /** Feeds bytes the game sent. */
    public void append(byte[] buffer, int length) {
        long scrolledBefore = mScreen.getTotalLinesScrolled();
        for (int i = 0; i < length; i++) {
            int b = buffer[i] & 0xFF;
            if (mUtf8Left > 0) {
                if ((b & 0xC0) == 0x80) {
                    mUtf8CodePoint = (mUtf8CodePoint << 6) | (b & 0x3F);
                    if (--mUtf8Left == 0) {
                        int cp = mUtf8CodePoint;
                        boolean bad = cp < mUtf8Min || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF);
                        process(bad ? 0xFFFD : cp);
                    }
                    continue;
                }
                mUtf8Left = 0;
                process(0xFFFD);
            }
            if (b < 0x80) {
                process(b);
            } else if ((b & 0xE0) == 0xC0) {
                startUtf8(1, b & 0x1F, 0x80);
            } else if ((b & 0xF0) == 0xE0) {
                startUtf8(2, b & 0x0F, 0x800);
            } else if ((b & 0xF8) == 0xF0) {
                startUtf8(3, b & 0x07, 0x10000);
            } else {
                process(0xFFFD);
            }
        }
        mScreen.pack((int) Math.min(Integer.MAX_VALUE, mScreen.getTotalLinesScrolled() - scrolledBefore));
    }

    private void startUtf8(int left, int bits, int min) {
        mUtf8Left = left;
        mUtf8CodePoint = bits;
        mUtf8Min = min;
    }

    /** New screen size in cells; the cell size in pixels is not needed here. */
    public void resize(int columns, int rows, int cellWidth, int cellHeight) {
        columns = Math.max(1, columns);
        rows = Math.max(1, rows);
        if (columns == mColumns && rows == mRows) return;
        mCursorRow = mScreen.resize(columns, rows, mCursorRow, eraseStyle());
        mColumns = columns;
        mRows = rows;
        mTopMargin = 0;
        mBottomMargin = rows;
        mCursorCol = Math.min(mCursorCol, columns - 1);
        mSavedRow = Math.min(mSavedRow, rows - 1);
        mSavedCol = Math.min(mSavedCol, columns - 1);
        mAboutToWrap = false;
        mScreen.pack(Integer.MAX_VALUE);
    }

    private void process(int cp) {
        if (mState == OSC) {
            // Operating system command or other string: skipped up to BEL or ESC (ESC \ ends it).
            if (cp == 7) mState = NORMAL;
            else if (cp == 27) mState = ESC;
            return;
        }
        if (mState == SKIP_ONE) {
            mState = NORMAL;
            return;
        }
        if (cp < 0x20 || cp == 0x7F) {
            control(cp);
        } else if (mState == ESC) {
            escape(cp);
        } else if (mState == CSI) {
            csi(cp);
        } else if (cp >= 0xA0 || cp < 0x7F) {
            print(cp);
        }
    }

    private void control(int cp) {
        switch (cp) {
            case 7: mOutput.onBell(); break;
            case 8: moveTo(mCursorRow, mCursorCol - 1); break;
            // Tab stops are fixed every eight columns here. Termux keeps settable tab stops (ESC
            // H, CSI g), and this stub ignores them.
            case 9: moveTo(mCursorRow, Math.min(mColumns - 1, (mCursorCol / 8 + 1) * 8)); break;
            case 10: case 11: case 12: lineFeed(); break;
            case 13: moveTo(mCursorRow, 0); break;
            case 24: case 26: mState = NORMAL; break;
            case 27: mState = ESC; break;
            default: break;
        }
    }

    private void escape(int cp) {
        mState = NORMAL;
        switch (cp) {
            case '[':
                mState = CSI;
                mArgIndex = 0;
                mArgs[0] = -1;
                mPrivateMarker = 0;
                mIntermediate = 0;
                break;
            // Operating system commands are dropped whole here. A window title set with OSC 0 or 2
            // therefore never reaches TerminalOutput.titleChanged, as it does in Termux.
            case ']': case 'P': case 'X': case '^': case '_': mState = OSC; break;
            // Character set choices such as ESC ( 0 are skipped, and SO and SI fall to the ignored
            // controls. DEC line-drawing characters are never substituted, unlike in Termux.
            case '(': case ')': case '*': case '+': case '#': case '%': case ' ': mState = SKIP_ONE; break;
            case '7': saveCursor(); break;
            case '8': restoreCursor(); break;
            case 'D': lineFeed(); break;
            case 'E': moveTo(mCursorRow, 0); lineFeed(); break;
            case 'M': reverseIndex(); break;
            case 'c': reset(); break;
            default: break;
        }
    }

    private void csi(int cp) {
        if (cp >= '0' && cp <= '9') {
            int v = Math.max(0, mArgs[mArgIndex]);
            mArgs[mArgIndex] = Math.min(99999, v * 10 + cp - '0');
        } else if (cp == ';' || cp == ':') {
            if (mArgIndex < MAX_ARGS - 1) mArgs[++mArgIndex] = -1;
        } else if (cp >= '<' && cp <= '?') {
            mPrivateMarker = cp;
        } else if (cp >= 0x20 && cp <= 0x2F) {
            mIntermediate = cp;
        } else if (cp >= 0x40 && cp <= 0x7E) {
            mState = NORMAL;
            // A sequence with an intermediate byte is dropped. That includes CSI Ps SP q, which
            // Termux uses to set the cursor shape.
            if (mIntermediate == 0) dispatchCsi(cp);
        }
    }

    private int arg(int i, int def) {
        return i <= mArgIndex && mArgs[i] >= 0 ? mArgs[i] : def;
    }

    /** A count argument: missing or 0 means 1. */
    private int count() {
        return Math.max(1, arg(0, 1));
    }

    private void dispatchCsi(int cp) {
        if (mPrivateMarker == '?') {
            if (cp == 'h' || cp == 'l') {
                // Only private mode 7 takes effect in this stub. Termux also acts on modes such as
                // 25 (cursor shown), 1049 (alternate screen) and the mouse tracking modes, which
                // are all ignored here.
                for (int i = 0; i <= mArgIndex; i++) if (arg(i, 0) == 7) mAutoWrap = cp == 'h';
            }
            return;
        }
        if (mPrivateMarker != 0) return;
        switch (cp) {
            case 'A': // stops at the top margin when starting inside the scroll region
                moveTo(Math.max(mCursorRow - count(), mCursorRow >= mTopMargin ? mTopMargin : 0), mCursorCol);
                break;
            case 'B':
                int bottom = mCursorRow < mBottomMargin ? mBottomMargin - 1 : mRows - 1;
                moveTo(Math.min(mCursorRow + count(), bottom), mCursorCol);
                break;
            case 'C': moveTo(mCursorRow, mCursorCol + count()); break;
            case 'D': moveTo(mCursorRow, mCursorCol - count()); break;
            case 'E': moveTo(mCursorRow + count(), 0); break;
            case 'F': moveTo(mCursorRow - count(), 0); break;
            case 'G': case '`': moveTo(mCursorRow, count() - 1); break;
            case 'd': moveTo(count() - 1, mCursorCol); break;
            case 'H': case 'f': moveTo(Math.max(1, arg(0, 1)) - 1, Math.max(1, arg(1, 1)) - 1); break;
            case 'J': eraseDisplay(arg(0, 0)); break;
            case 'K': eraseLine(arg(0, 0)); break;
            case 'X': row().clear(mCursorCol, mCursorCol + count(), eraseStyle()); break;
            case 'm': selectGraphicRendition(); break;
            case 'n': statusReport(arg(0, 0)); break;
            case 'r': setMargins(arg(0, 1), arg(1, 0) == 0 ? mRows : arg(1, 0)); break;
            case 's': saveCursor(); break;
            case 'u': restoreCursor(); break;
            // Insert and delete of lines and characters (CSI L, M, @, P) end here and do nothing,
            // while Termux carries them out.
            default: break;
        }
    }

    private void selectGraphicRendition() {
        for (int i = 0; i <= mArgIndex; i++) {
            int p = arg(i, 0);
            if (p == 0) {
                mForeColor = TextStyle.COLOR_INDEX_FOREGROUND;
                mBackColor = TextStyle.COLOR_INDEX_BACKGROUND;
                mEffect = 0;
            } else if (p == 1) {
                mEffect |= TextStyle.CHARACTER_ATTRIBUTE_BOLD;
            } else if (p == 4) {
                mEffect |= TextStyle.CHARACTER_ATTRIBUTE_UNDERLINE;
            } else if (p == 7) {
                mEffect |= TextStyle.CHARACTER_ATTRIBUTE_INVERSE;
            } else if (p == 22) {
                mEffect &= ~TextStyle.CHARACTER_ATTRIBUTE_BOLD;
            } else if (p == 24) {
                mEffect &= ~TextStyle.CHARACTER_ATTRIBUTE_UNDERLINE;
            } else if (p == 27) {
                mEffect &= ~TextStyle.CHARACTER_ATTRIBUTE_INVERSE;
            } else if (p >= 30 && p <= 37) {
                mForeColor = p - 30;
            } else if (p == 39) {
                mForeColor = TextStyle.COLOR_INDEX_FOREGROUND;
            } else if (p >= 40 && p <= 47) {
                mBackColor = p - 40;
            } else if (p == 49) {
                mBackColor = TextStyle.COLOR_INDEX_BACKGROUND;
            } else if (p >= 90 && p <= 97) {
                mForeColor = p - 90 + 8;
            } else if (p >= 100 && p <= 107) {
                mBackColor = p - 100 + 8;
            } else if (p == 38 || p == 48) {
                int color = 0;
                boolean valid = false;
                int kind = arg(i + 1, -1);
                if (kind == 5) {
                    color = arg(i + 2, -1);
                    valid = color >= 0 && color <= 255;
                    i += 2;
                } else if (kind == 2) {
                    int r = arg(i + 2, 0), g = arg(i + 3, 0), b = arg(i + 4, 0);
                    valid = r <= 255 && g <= 255 && b <= 255;
                    color = 0xFF000000 | (r << 16) | (g << 8) | b;
                    i += 4;
                }
                if (valid && p == 38) mForeColor = color;
                if (valid && p == 48) mBackColor = color;
            }
        }
    }

    private void statusReport(int kind) {
        if (kind != 5 && kind != 6) return;
        String reply = kind == 5 ? "\033[0n" : "\033[" + (mCursorRow + 1) + ";" + (mCursorCol + 1) + "R";
        byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
        mOutput.write(bytes, 0, bytes.length);
    }

    private void print(int cp) {
        int width = WcWidth.width(cp);
        // A combining mark or other zero-width code point is dropped here, whereas Termux joins it
        // to the previous cell.
        if (width <= 0 || width > mColumns) return;
        if (mAboutToWrap || (width == 2 && mCursorCol == mColumns - 1)) {
            if (!mAutoWrap) {
                if (width == 2) return; // no room for it in the last column
            } else {
                row().mLineWrap = true;
                mCursorCol = 0;
                lineFeed();
            }
        }
        row().setChar(mCursorCol, cp, width, TextStyle.encode(mForeColor, mBackColor, mEffect));
        int next = mCursorCol + width;
        if (next >= mColumns) {
            mCursorCol = mColumns - 1;
            mAboutToWrap = mAutoWrap;
        } else {
            mCursorCol = next;
            mAboutToWrap = false;
        }
    }

    private TerminalRow row() {
        return mScreen.getRow(mCursorRow);
    }

    private long eraseStyle() {
        return TextStyle.encode(mForeColor, mBackColor, 0);
    }

    private void moveTo(int row, int col) {
        mCursorRow = Math.max(0, Math.min(mRows - 1, row));
        mCursorCol = Math.max(0, Math.min(mColumns - 1, col));
        mAboutToWrap = false;
    }

    private void lineFeed() {
        if (mCursorRow == mBottomMargin - 1) {
            mScreen.scrollUp(mTopMargin, mBottomMargin, eraseStyle());
        } else if (mCursorRow < mRows - 1) {
            mCursorRow++;
        }
        mAboutToWrap = false;
    }

    private void reverseIndex() {
        if (mCursorRow == mTopMargin) {
            mScreen.scrollDown(mTopMargin, mBottomMargin, eraseStyle());
        } else if (mCursorRow > 0) {
            mCursorRow--;
        }
        mAboutToWrap = false;
    }

    private void eraseLine(int mode) {
        int from = mode == 0 ? mCursorCol : 0;
        int to = mode == 1 ? mCursorCol + 1 : mColumns;
        row().clear(from, to, eraseStyle());
    }

    private void eraseDisplay(int mode) {
        if (mode == 3) {
            mScreen.clearTranscript();
            return;
        }
        int from = mode == 0 ? mCursorRow + 1 : 0;
        int to = mode == 1 ? mCursorRow : mRows;
        if (mode != 2) eraseLine(mode);
        for (int r = from; r < to; r++) mScreen.getRow(r).clear(0, mColumns, eraseStyle());
    }

    private void setMargins(int top, int bottom) {
        top = Math.max(1, top);
        bottom = Math.min(mRows, bottom);
        if (top >= bottom) return;
        mTopMargin = top - 1;
        mBottomMargin = bottom;
        moveTo(0, 0);
    }

    private void saveCursor() {
        mSavedRow = mCursorRow;
        mSavedCol = mCursorCol;
        mSavedFore = mForeColor;
        mSavedBack = mBackColor;
        mSavedEffect = mEffect;
    }

    private void restoreCursor() {
        moveTo(mSavedRow, mSavedCol);
        mForeColor = mSavedFore;
        mBackColor = mSavedBack;
        mEffect = mSavedEffect;
    }

    private void reset() {
        mForeColor = TextStyle.COLOR_INDEX_FOREGROUND;
        mBackColor = TextStyle.COLOR_INDEX_BACKGROUND;
        mEffect = 0;
        mAutoWrap = true;
        mTopMargin = 0;
        mBottomMargin = mRows;
        saveCursor();
        eraseDisplay(2);
        moveTo(0, 0);
    }
}
