package com.alvator.glint;

/**
 * Shared wire codes for the graphics stream: draw opcodes, resource tags and style, alignment and
 * edge flags. Readers and writers must agree on every value, so changing a number breaks streams
 * already written.
 */
public interface GraphicsCodes {

    /** Format Marker is "ElxG" encoded as Java bytes. */
    public static final ConstBytes MARKER = new ConstBytes(new byte[]{69, 108, 120, 71});

    /** Format Version is 0.3.0.0 encoded as Java bytes. */
    public static final ConstBytes VERSION = new ConstBytes(new byte[]{0, 3, 0, 0});

    /** Optional content format string "Base64" in ascii encoded as Java bytes. */
    public static final ConstBytes BASE64 = new ConstBytes(new byte[]{66, 97, 115, 101, 54, 52});

    // Data codes

    // Simple Shapes

    public static final byte HLINE            = 1;
    /**
     * Opcodes in one group stay contiguous, so a new shape code should go into the free space of
     * its group.
     */
    public static final byte VLINE            = 2;
    public static final byte LINE             = 3;
    public static final byte POLYLINE         = 4;

    // Edged shapes

    public static final byte RECT             = 16;
    /**
     * Edged shapes take both a pen and a fill colour, unlike the simple shapes above.
     */
    public static final byte CELL_RECT        = 17;
    public static final byte ROUND_RECT       = 18;
    public static final byte ELLIPSE          = 19;
    public static final byte POLYGON          = 20;
    public static final byte ROUND_CELL_RECT  = 21;

    // Image operations

    public static final byte IMAGE            = 80;
    /**
     * Image opcodes sit apart at 80 so they cannot collide with shape or context codes.
     */
    public static final byte SCALED_IMAGE     = 81;
    public static final byte SUB_IMAGE        = 82;
    public static final byte SCALED_SUB_IMAGE = 83;

    // Context changes and operations

    public static final byte OFFSET_ORIGIN = 96;
    public static final byte SET_ORIGIN    = 97;
    /**
     * A link uses two codes; both are kept distinct from RESET_URL, which ends the link.
     */
    public static final byte SET_URL_1     = 98;
    public static final byte SET_URL_2     = 99;
    public static final byte RESET_URL     = 100;
    /**
     * Clip pushes must be matched by POP_CLIP, because clipping is restored as a stack.
     */
    public static final byte PUSH_CLIP     = 101;
    public static final byte POP_CLIP      = 102;
    public static final byte PUSH_ROUND_CLIP = 103;

    // Text draws

    public static final byte LEFT_TEXT            = 112;
    public static final byte RIGHT_TEXT           = 113;
    public static final byte CENTER_TEXT          = 114;

    /**
     * Each rotated variant is its plain counterpart plus 3, e.g. LEFT_TEXT 112 becomes
     * ROTATED_LEFT_TEXT 115.
     */
    public static final byte ROTATED_LEFT_TEXT    = 115;
    public static final byte ROTATED_RIGHT_TEXT   = 116;
    public static final byte ROTATED_CENTER_TEXT  = 117;

    public static final byte JUSTIFIED_TEXT         = 118;
    public static final byte ROTATED_JUSTIFIED_TEXT = 119;

    public static final byte RTF_TEXT             = 120;

    // Data Resources

    public static final int RES_FONT          = 128;
    public static final int RES_EMBEDDED_FONT = 129;
    public static final int RES_DERIVED_FONT  = 130;
    public static final int RES_NAMED_FONT    = 131;
    public static final int RES_COLOR         = 132;
    public static final int RES_IMAGE_ARGB    = 133;
    public static final int RES_IMAGE_BYTES   = 134;
    public static final int RES_PEN           = 135;
    public static final int RES_STRING        = 136;
    public static final int RES_SET_STRING    = 137;

    // Font Styles
    public static final int FONT_STYLE_PLAIN      = 0;
    /**
     * Font styles are bit flags and may be combined, e.g. bold plus underlined gives 1 | 4 = 5.
     */
    public static final int FONT_STYLE_BOLD       = 1;
    public static final int FONT_STYLE_ITALIC     = 2;
    public static final int FONT_STYLE_UNDERLINED = 4;

    //Pen Styles
    public static final int PEN_STYLE_SOLID     = 1;
    /**
     * These pen numbers differ from the Pen.STYLE_ constants, e.g. DOUBLE is 7 here but 4 in Pen,
     * so values must be mapped and not copied across.
     */
    public static final int PEN_STYLE_DASHED    = 2;
    public static final int PEN_STYLE_DOTTED    = 3;
    public static final int PEN_STYLE_DOTDASH   = 4;
    public static final int PEN_STYLE_DOTDOTDASH= 5;
    public static final int PEN_STYLE_WAVE      = 6;
    public static final int PEN_STYLE_DOUBLE    = 7;


    /** A Pen of this value has a width of zero and is transparent */
    public static final short PEN_NONE   = 0;

    /** A color of this value is transparent, which also implies no fill. */
    public static final short COLOR_NONE = 0;

    /** Alignment for simple text draws. */
    public static final int TEXT_ALIGN_LEFT   = 1;
    /** Alignment for simple text draws. */
    public static final int TEXT_ALIGN_RIGHT  = 2;
    /** Alignment for simple text draws. */
    public static final int TEXT_ALIGN_CENTER = 3;

    /** Indicates that the left edge of a rectangle should be drawn. */
    public static final int RECT_SIDE_LEFT   = 0x0001;

    /** Indicates that the top edge of a rectangle should be drawn. */
    public static final int RECT_SIDE_TOP    = 0x0002;

    /** Indicates that the right edge of a rectangle should be drawn. */
    public static final int RECT_SIDE_RIGHT  = 0x0004;

    /** Indicates that the bottom edge of a rectangle should be drawn. */
    public static final int RECT_SIDE_BOTTOM = 0x0008;

    /**
     * Value 0x000F; drawCellRect and drawRoundCellRect take any OR of these sides.
     */
    public static final int RECT_SIDE_ALL = RECT_SIDE_LEFT | RECT_SIDE_TOP |
                                            RECT_SIDE_RIGHT | RECT_SIDE_BOTTOM;

    // Page Orientations

    public static final int ORIENTATION_PORTRAIT  = 1;
    /**
     * Values start at 1, so 0 is not a valid orientation.
     */
    public static final int ORIENTATION_LANDSCAPE = 2;
}
