// Stand-in replacement for the Termux terminal library (com.termux.terminal), which no registry
// here serves: written for this project from its callers, with only the members they use.
package com.termux.terminal;

/**
 * A cell's style packed in a long: effect bits 0-13, foreground bits 14-38, background bits 39-63.
 * A colour is a palette index (below {@link #NUM_INDEXED_COLORS}) or true colour
 * {@code 0xFF000000 | rgb}; packed, bit 24 marks true colour.
 */
public final class TextStyle {
    public static final int CHARACTER_ATTRIBUTE_BOLD = 1;
    public static final int CHARACTER_ATTRIBUTE_UNDERLINE = 1 << 1;
    public static final int CHARACTER_ATTRIBUTE_INVERSE = 1 << 2;

    public static final int COLOR_INDEX_FOREGROUND = 256;
    public static final int COLOR_INDEX_BACKGROUND = 257;
    public static final int COLOR_INDEX_CURSOR = 258;
    public static final int NUM_INDEXED_COLORS = 259;

    public static final long NORMAL = encode(COLOR_INDEX_FOREGROUND, COLOR_INDEX_BACKGROUND, 0);

    private TextStyle() {
    }

    public static long encode(int foreColor, int backColor, int effect) {
        return (effect & 0x3FFFL) | (packColor(foreColor) << 14) | (packColor(backColor) << 39);
    }

    public static int decodeEffect(long style) {
        return (int) (style & 0x3FFF);
    }

    public static int decodeForeColor(long style) {
        return unpackColor(style >>> 14);
    }

    public static int decodeBackColor(long style) {
        return unpackColor(style >>> 39);
    }

    private static long packColor(int color) {
        if ((color & 0xFF000000) == 0xFF000000) return (1L << 24) | (color & 0xFFFFFF);
        return color & 0x1FF;
    }

    private static int unpackColor(long packed) {
        if ((packed & (1L << 24)) != 0) return 0xFF000000 | (int) (packed & 0xFFFFFF);
        return (int) (packed & 0x1FF);
    }
}
