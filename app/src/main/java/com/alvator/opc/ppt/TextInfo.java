package com.alvator.opc.ppt;

import java.awt.Color;

/**
 * Text information for a shape.
 */
public class TextInfo {

    // Text alignment options.

    /** Left align */
    public static final String ALIGN_LEFT = "l";

    /** Center text */
    public static final String ALIGN_CENTER = "ctr";

    /** Right align */
    public static final String ALIGN_RIGHT = "r";

    /** Justify */
    public static final String ALIGN_JUSTIFY = "just";

    /** Font name */
    public String fontName;

    /** Font size */
    public int fontSize;

    /** Font color */
    public Color fontColor;

    /** Bold face */
    public boolean bold;

    /** Italic */
    public boolean italic;

    /** Underlined */
    public boolean underline;

    /** Strike-through */
    public boolean strikethrough;

    /** The text alignment option */
    public String alignment;

    /** The rotation angle for the text body (degrees) */
    public int rotation;
}
