// Stand-in replacement for the Termux terminal library (com.termux.terminal), which no registry
// here serves: written for this project from its callers, with only the members they use.
package com.termux.terminal;

/** The colour table: 16 ANSI colours, the 6x6x6 cube, 24 greys, then default fore/back/cursor. */
public final class TerminalColors {
    private static final int[] ANSI = {
        0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x0000ee, 0xcd00cd, 0x00cdcd, 0xe5e5e5,
        0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff};

    /** ARGB for every colour index below {@link TextStyle#NUM_INDEXED_COLORS}. */
    public final int[] mCurrentColors = new int[TextStyle.NUM_INDEXED_COLORS];

    public TerminalColors() {
        for (int i = 0; i < 256; i++) {
            int rgb;
            if (i < 16) {
                rgb = ANSI[i];
            } else if (i < 232) {
                int c = i - 16;
                rgb = (level(c / 36) << 16) | (level(c / 6 % 6) << 8) | level(c % 6);
            } else {
                int g = 8 + 10 * (i - 232);
                rgb = (g << 16) | (g << 8) | g;
            }
            mCurrentColors[i] = 0xFF000000 | rgb;
        }
        mCurrentColors[TextStyle.COLOR_INDEX_FOREGROUND] = 0xFFFFFFFF;
        mCurrentColors[TextStyle.COLOR_INDEX_BACKGROUND] = 0xFF000000;
        mCurrentColors[TextStyle.COLOR_INDEX_CURSOR] = 0xFFFFFFFF;
    }

    private static int level(int step) {
        return step == 0 ? 0 : 55 + 40 * step;
    }
}
