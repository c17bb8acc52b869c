/*
 * Holds an immutable stroke of color, width and style, with factory methods that fold any
 * colorless or styleless request into one shared NONE instance.
 */
package com.alvator.glint;

public class Pen {

    //----------------------------------------------------------------------
    // Constants

    public static final byte STYLE_NONE   = 0;
    public static final byte STYLE_SOLID  = 1;
    public static final byte STYLE_DASHED = 2;
    public static final byte STYLE_DOTTED = 3;
    public static final byte STYLE_DOUBLE = 4;
    public static final byte STYLE_GROOVE = 5;
    public static final byte STYLE_RIDGE  = 6;
    public static final byte STYLE_INSET  = 7;
    public static final byte STYLE_OUTSET = 8;
    public static final byte STYLE_DOTDASH = 9;
    public static final byte STYLE_DOTDOTDASH = 10;
    public static final byte STYLE_WAVE = 11;

    /**
     * Built with the constructor directly, since newInstance with Color.NONE would return NONE
     * itself, which is still null while this field is being initialised.
     */
    public static final Pen NONE = new Pen(Color.NONE, 0, 0);

    //----------------------------------------------------------------------
    // Constructors

    public static Pen newInstance(final Color color, final int width) {
        // A two-argument call defaults to STYLE_SOLID, so newInstance(c, 2) gives a solid pen 2
        // wide unless c is Color.NONE.
        return newInstance(color, width, STYLE_SOLID);
    }

    public static Pen newInstance(final Color color, final int width,
                                  final int style) {
        // Color.NONE is compared by identity, so a distinct color object, even an equal one,
        // produces a normal pen.
        if (color == Color.NONE || style == STYLE_NONE)
            return NONE;
        return new Pen(color, width, style);
    }

    protected Pen(final Color color, final int width, final int style) {
        // The width must fit the short field, 0 to 32767; for example, 40000 is rejected rather
        // than wrapping to a negative short.
        if (width < 0)
            throw new IllegalArgumentException("Negative width: " + width);
        if (width > 32767)
            throw new IllegalArgumentException("Width too large: " + width);

        m_Color = color;
        m_Width = (short)width;
        m_Style = (byte)style;
    }

    //----------------------------------------------------------------------
    // Attributes

    public Color getColor() {
        return m_Color;
    }

    /**
     * Return the width of the pen.
     */
    public short getWidth() {
        return m_Width;
    }

    public byte getStyle() {
        return m_Style;
    }

    //----------------------------------------------------------------------

    private final Color m_Color;
    private final short m_Width;
    private final byte m_Style;
}
