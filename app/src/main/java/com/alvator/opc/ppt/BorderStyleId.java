/*
 * Integer codes for rectangle border styles read by Slide.addRectangle: NONE_ID draws no outline,
 * DASHED, DOTTED, DOTDASH and DOTDOTDASH pick preset dashes, and any other code gets a line with
 * no dash preset.
 */
package com.alvator.opc.ppt;

/**
 * Border style identifiers.
 */
public interface BorderStyleId {

    /** Blank border */
    public static final int NONE_ID = 0;

    /** Solid line */
    public static final int SOLID_ID = 1;

    public static final int DASHED_ID = 2;

    public static final int DOTTED_ID = 3;

    public static final int DOUBLE_ID = 4;

    public static final int GROOVE_ID = 5;

    public static final int RIDGE_ID = 6;

    public static final int INSET_ID = 7;

    public static final int OUTSET_ID = 8;

    public static final int DOTDASH_ID = 9;

    public static final int DOTDOTDASH_ID = 10;

    public static final int WAVE_ID = 11;
}
