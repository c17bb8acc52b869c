package com.alvator.graphics.grid;

import com.alvator.arch.StringUtil;
import com.alvator.graphics.GlyphOrientation;
import com.alvator.graphics.GraphicsConstants;
import com.alvator.graphics.WritingMode;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.ui.StandardColor;
import com.alvator.util.CharUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.GeneralPath;

/**
 * Lays text into a grid of equal boxes inside a rectangle and draws construction lines, box lines
 * and the text. Set the rectangle, box size, font, measurer and writing mode before draw, since
 * calculate and the renderers dereference them.
 */
public class GGrid {

    /** Grid Mode: Ideograph */
    public static final int GRID_MODE_IDEOGRAPH = 1;

    /** Grid Mode: All */
    public static final int GRID_MODE_ALL = 2;

    /** Rectangle */
    protected Rectangle m_Rectangle;

    /** The size of the boxes */
    protected Dimension m_BoxSize;

    /** The font */
    protected Font m_Font;

    /** The font color */
    protected Color m_FontColor;

    /** Whether the font is underlined */
    protected boolean m_FontUnderline;

    /** Whether the font is struckthrough */
    protected boolean m_FontStrikethrough;

    /** The writing mode */
    protected WritingMode m_WritingMode;

    /** The grid mode */
    protected int m_GridMode;

    /** The glyph orientation */
    protected GlyphOrientation m_GlyphOrientation;

    /** The color of the construction lines */
    protected Color m_ConstructionColor;

    /** The string */
    protected String m_String;

    /** The font measurer */
    protected IFontMeasurer m_FontMeasurer;

    /** Character offset */
    protected int m_CharacterOffsetX;

    /** Character offset */
    protected int m_CharacterOffsetY;

    /** Whether to draw a top line */
    protected boolean m_BoxTop;

    /** Whether to draw side lines */
    protected boolean m_BoxSides;

    /** Whether to draw a bottom line */
    protected boolean m_BoxBottom;

    /** The height of the lines */
    protected int m_BoxHeight;

    /** The color of the lines */
    protected Color m_BoxColor;

    /** The number of boxes across */
    protected int m_BoxesAcross;

    /** The number of boxes down */
    protected int m_BoxesDown;

    /** The number of boxes */
    protected int m_BoxCount;

    /** The left */
    protected int m_Left;

    /** The top */
    protected int m_Top;

    /** The width */
    protected int m_Width;

    /** The height */
    protected int m_Height;

    /** The right */
    protected int m_Right;

    /** The bottom */
    protected int m_Bottom;

    /** The x extra */
    protected int m_XExtra;

    /** The y extra */
    protected int m_YExtra;

    /**
     * Create a new GGrid.
     */
    public GGrid() {

    }

    /**
     * Set the rectangle.
     *
     * @param rectangle The rectangle
     */
    public void setRectangle( final Rectangle rectangle ) {

        m_Rectangle = rectangle;
    }

    /**
     * Set the box size.
     *
     * @param size The box size
     */
    public void setBoxSize( final Dimension size ) {

        m_BoxSize = size;
    }

    /**
     * Set the glyph orientation.
     *
     * @param orientation The glyph orientation
     */
    public void setGlyphOrientation( final GlyphOrientation orientation ) {

        m_GlyphOrientation = orientation;
    }

    /**
     * Set the writing mode.
     *
     * @param writingMode The writing mode
     */
    public void setWritingMode( final WritingMode writingMode ) {

        m_WritingMode = writingMode;
    }

    /**
     * Set the font.
     *
     * @param font The font
     * @param fontMeasurer The font measurer
     */
    public void setFont( final Font font, final IFontMeasurer fontMeasurer ) {

        m_Font = font;
        m_FontMeasurer = fontMeasurer;
    }

    /**
     * Set the font color.
     *
     * @param color The font color
     */
    public void setFontColor( final Color color ) {

        m_FontColor = color;
    }

    /**
     * Set whether the font is underlined.
     *
     * @param b True to underline
     */
    public void setFontUnderline( final boolean b ) {

        m_FontUnderline = b;
    }

    /**
     * Set whether the font is struckthrough.
     *
     * @param b True to struckthrough
     */
    public void setFontStrikethrough( final boolean b ) {

        m_FontStrikethrough = b;
    }

    /**
     * Set the grid mode.
     *
     * @param mode The grid mode
     */
    public void setGridMode( final int mode ) {

        m_GridMode = mode;
    }

    /**
     * Set the string.
     *
     * @param s The string
     */
    public void setString( final String s ) {

        m_String = s;
    }

    /**
     * Set the color of the construction lines
     *
     * @param color The color
     */
    public void setConstructionColor( final Color color ) {

        m_ConstructionColor = color;
    }

    /**
     * Set the character offset.
     *
     * @param x The x offset
     * @param y The y offset
     */
    public void setCharacterOffset( final int x, final int y ) {

        m_CharacterOffsetX = x;
        m_CharacterOffsetY = y;
    }

    /**
     * Set the box drawing characteristics.
     *
     * @param color The color of the lines
     * @param top True to draw a top line
     * @param sides True to draw side lines
     * @param bottom True to draw a bottom line
     * @param height The height of the lines
     */
    public void setBoxDrawing( final Color color,
                               final boolean top, final boolean sides, final boolean bottom, final int height ) {

        m_BoxColor = color;
        m_BoxTop = top;
        m_BoxSides = sides;
        m_BoxBottom = bottom;
        m_BoxHeight = height;
    }

    /**
     * Draw the grid.
     *
     * @param g2 The graphics object
     */
    public void draw( final Graphics2D g2 ) {

        // calculate must run before any drawing, because every line and box position comes from
        // the fields it sets.
        GridRenderContext ctx = new GridRenderContext( g2 );
        calculate();

        drawConstructionLines( ctx );
        drawBoxLines( ctx );
        // Both line passes still run when the text color is NONE; only the text is skipped.
        if ( m_FontColor == StandardColor.NONE ) return;

        g2.setFont( m_Font );
        g2.setColor( m_FontColor );
        // Writing modes other than these four draw no text.
        if ( m_WritingMode == WritingMode.LR_TB ) {
            renderBoxesLRTB( ctx );
        }
        else if ( m_WritingMode == WritingMode.RL_TB ) {
            renderBoxesRLTB( ctx );
        }
        else if ( m_WritingMode == WritingMode.TB_RL ) {
            renderBoxesTBRL( ctx );
        }
        else if ( m_WritingMode == WritingMode.TB_LR ) {
            renderBoxesTBLR( ctx );
        }
    }

    /** Get the x offset */
    public int getXOffset() {

        return m_XExtra;
    }

    /** Get the y offset */
    public int getYOffset() {

        return m_YExtra;
    }

    /** Get the number of rows */
    public int getBoxRows() {

        return m_BoxesDown;
    }

    /** Get the number of columns */
    public int getBoxColumns() {

        return m_BoxesAcross;
    }

    /** Get the number of boxes */
    public int getBoxCount() {

        return m_BoxCount;
    }

    /** Get the box size. */
    public Dimension getBoxSize() {

        return m_BoxSize;
    }

    /**
     * Get the text.
     *
     * @return The text
     */
    public String getText() {

        return m_String;
    }

    /** Build the strips. */
    public Strip[] buildStrips() {

        return StripBuilder.buildStrips( m_String, m_GridMode, m_WritingMode, m_GlyphOrientation );
    }

    /**
     * Get the font measurer.
     *
     * @return The font measurer
     */
    public IFontMeasurer getFontMeasurer() {

        return m_FontMeasurer;
    }

    /**
     * Calculate the x and y offsets for centering the grid.
     */
    public void calculate() {

        // A non-positive box dimension means one box spanning the whole rectangle in that
        // direction. This writes into the Dimension passed to setBoxSize, so the caller's object
        // changes too.
        if ( m_BoxSize.width <= 0 ) m_BoxSize.width = m_Rectangle.width;
        if ( m_BoxSize.height <= 0 ) m_BoxSize.height = m_Rectangle.height;

        // Integer division drops the partial box; the leftover becomes m_XExtra. Example: width
        // 1050 with boxes of 100 gives 10 across, width 1000, extra 50.
        m_BoxesAcross = ( m_Rectangle.width / m_BoxSize.width );
        m_Width = m_BoxesAcross * m_BoxSize.width;
        m_XExtra = m_Rectangle.width - m_Width;

        m_BoxesDown = ( m_Rectangle.height / m_BoxSize.height );
        m_BoxCount = m_BoxesAcross * m_BoxesDown;
        m_Height = m_BoxesDown * m_BoxSize.height;
        m_YExtra = m_Rectangle.height - m_Height;

        // Half the leftover goes on each side so the grid is centered. With extra 50 the grid
        // starts 25 in from the rectangle's left.
        m_Left = m_Rectangle.x + m_XExtra / 2;
        m_Top = m_Rectangle.y + m_YExtra / 2;
        m_Right = m_Left + m_Width;
        m_Bottom = m_Top + m_Height;
    }

    /**
     * Draw the construction lines if set.
     *
     * @param ctx The context
     */
    protected void drawConstructionLines( final GridRenderContext ctx ) {

        if ( m_ConstructionColor == null || m_ConstructionColor == StandardColor.NONE ) return;

        Graphics2D g2 = ctx.getGraphics();
        g2.setColor( m_ConstructionColor );
        g2.setStroke( GraphicsConstants.THIN_LINE );
        // Uses <= so the closing line at m_Right is drawn too: n boxes give n+1 lines.
        for ( int i = m_Left; i <= m_Right; i += m_BoxSize.width ) {
            g2.drawLine( i, m_Top, i, m_Bottom );
        }
        for ( int i = m_Top; i <= m_Bottom; i += m_BoxSize.height ) {
            g2.drawLine( m_Left, i, m_Right, i );
        }
    }

    /**
     * Draw the box lines.
     *
     * @param ctx The context
     */ 
    protected void drawBoxLines( final GridRenderContext ctx ) {

        if ( m_BoxColor == null ) return;

        Graphics2D g2 = ctx.getGraphics();
        g2.setColor( m_BoxColor );
        // The stroke width is fixed at 20 regardless of box size or m_BoxHeight.
        g2.setStroke( new BasicStroke( 20 ) );
        if ( m_BoxTop || m_BoxBottom ) {
            int top = m_Top;
            int bottom = m_Bottom; 
            // With only one of top or bottom set, the first or last horizontal line is dropped.
            // The interior lines are kept.
            if ( ! m_BoxTop ) {
                top += m_BoxSize.height;
            }
            else if ( ! m_BoxBottom ) {
                bottom -= m_BoxSize.height;
            }
            for ( int i = top; i <= bottom; i += m_BoxSize.height ) {
                g2.drawLine( m_Left, i, m_Right, i );
            }
        }
        if ( m_BoxSides && m_BoxHeight > 0 ) {
            // m_BoxHeight is a percentage of the box height; 100 or more draws full-height side
            // lines.
            if ( m_BoxHeight >= 100 ) {
                for ( int i = m_Left; i <= m_Right; i += m_BoxSize.width ) {
                    g2.drawLine( i, m_Top, i, m_Bottom );
                }
            }
            else {
                // Example: 30 percent of a 200-high box gives ticks 60 high, rising from each
                // box's bottom edge.
                int height = m_BoxHeight * m_BoxSize.height / 100;
                for ( int j = m_Top + m_BoxSize.height; j <= m_Bottom; j += m_BoxSize.height ) {
                    int n = j - height;
                    for ( int i = m_Left; i <= m_Right; i += m_BoxSize.width ) {
                        g2.drawLine( i, n, i, j );
                    }
                }
            }
        }
    }

    /**
     * Render the boxes for the WritingMode.LR_TB writing mode.
     *
     * @param ctx The context
     */
    protected void renderBoxesLRTB( final GridRenderContext ctx ) {

        Strip[] strips = buildStrips();
        for ( int j = 0, i = 0; i < strips.length && j < m_BoxCount; i++ ) {

            String s = strips[ i ].getString();
            // Box count for the strip: measured width over box width, truncated, plus one. A width
            // of 250 in 100-wide boxes gives 3, and a width under one box gives 1.
            int nb = ( int ) ( m_FontMeasurer.getWidth( s ) / m_BoxSize.width ) + 1;

            if ( nb == 1 ) {

                // String fits in one box.
                Point p = getBox( j );
                adjustForBoxCenter( p );
                drawCenteredString( ctx, p, s, 0 );
                j++;
            }
            else {

                // String needs several boxes.

                Point p = getBox( j );

                // p.x is a column index here, not a pixel value, until adjustForBoxCenter runs.
                if ( p.x + nb <= m_BoxesAcross ) {

                    // String fits in the rest of the row.

                    adjustForBoxCenter( p );
                    // Moves the center from the first box to the middle of the nb-box span. For 3
                    // boxes of 100 that is 100 further right.
                    p.x += ( nb - 1 ) * m_BoxSize.width / 2;
                    drawCenteredString( ctx, p, s, 0 );
                    j += nb;
                }
                else {

                    // String doesn't fit in the rest of the row: draw
                    // what fits and handle the remainder next.

                    int boxes = m_BoxesAcross - p.x;
                    int len = boxes * m_BoxSize.width;
                    String[] sp = breakString( strips[ i ], len );

                    adjustForBoxCenter( p );

                    // Moves from the first box's center to its left edge, then forward half the
                    // available length, centering the fragment over the remaining boxes.
                    p.x -= m_BoxSize.width / 2;
                    p.x += len / 2;

                    drawCenteredString( ctx, p, sp[ 0 ], 0 );
                    j += boxes;

                    // Puts the unplaced remainder back in the same slot; the --i makes the next
                    // pass lay it out from the new box index. Strip trims the remainder.
                    strips[ i ] = new Strip( sp[ 1 ], strips[ i ].getType() );
                    --i;
                }
            }
        }
    }

    /**
     * Render the boxes for the WritingMode.RL_TB writing mode.
     *
     * @param ctx The context
     */
    protected void renderBoxesRLTB( final GridRenderContext ctx ) {

        Strip[] strips = buildStrips();
        for ( int j = 0, i = 0; i < strips.length && j < m_BoxCount; i++ ) {

            String s = strips[ i ].getString();
            // The cast applies to the width before dividing, so this matches the LR_TB count.
            int nb = 1 + ( int ) m_FontMeasurer.getWidth( s ) / m_BoxSize.width;

            if ( nb == 1 ) {

                // String fits in one box.
                Point p = getBox( j );
                adjustForBoxCenter( p );
                drawCenteredString( ctx, p, s, 0 );
                j++;
            }
            else {

                // String needs several boxes.

                Point p = getBox( j );

                // Columns count down from the right in this mode, so the free space is to the left
                // of p.x.
                if ( p.x + 1 - nb >= 0 ) {

                    // String fits in the rest of the row.

                    adjustForBoxCenter( p );
                    // Moves the center from the starting box to its right edge, then back half the
                    // span.
                    p.x += m_BoxSize.width / 2;
                    p.x -= nb * m_BoxSize.width / 2;

                    drawCenteredString( ctx, p, s, 0 );
                    j += nb;
                }
                else {

                    // String doesn't fit in the rest of the row: draw
                    // what fits and handle the remainder next.

                    int boxes = p.x + 1;
                    int len = boxes * m_BoxSize.width;
                    String[] sp = breakString( strips[ i ], len );

                    adjustForBoxCenter( p );

                    p.x += m_BoxSize.width / 2;
                    p.x -= len / 2;

                    drawCenteredString( ctx, p, sp[ 0 ], 0 );
                    j += boxes;

                    strips[ i ] = new Strip( sp[ 1 ], strips[ i ].getType() );
                    --i;
                }
            }
        }
    }

    /**
     * Render the boxes for the WritingMode.TB_RL writing mode.
     *
     * @param ctx The context
     */
    protected void renderBoxesTBRL( final GridRenderContext ctx ) {

        Strip[] strips = buildStrips();
        for ( int j = 0, i = 0; i < strips.length && j < m_BoxCount; i++ ) {

            String s = strips[ i ].getString();
            // An empty strip, for example whitespace that Strip trimmed away, still uses up one
            // box.
            if ( s.length() == 0 ) {
                j++;
                continue;
            }

            int sl = ( int ) m_FontMeasurer.getWidth( s );

            GlyphOrientation go = m_GlyphOrientation;
            // AUTO turns CJK upright and joined or Latin text sideways. Any other type stays AUTO
            // and is drawn in neither branch below, though its box is still used.
            if ( go == GlyphOrientation.AUTO ) {
                switch ( strips[ i ].getType() ) {
                    case Strip.JOINED:  go = GlyphOrientation.INLINE;   break;
                    case Strip.CJK:     go = GlyphOrientation.UPRIGHT;  break;
                    case Strip.LATIN:   go = GlyphOrientation.INLINE;   break;
                    default: break;
                }
            }
            int nb;
            if ( go == GlyphOrientation.UPRIGHT ) {
                // Upright text always takes exactly one box, whatever its measured length.
                nb = 1;
            }
            else {
                // Sideways text runs along the column, so its length is measured against box
                // height.
                nb = 1 + sl / m_BoxSize.height;
            }

            if ( nb == 1 ) {

                // String fits in one box.
                Point p = getBox( j );
                adjustForBoxCenter( p );
                if ( go == GlyphOrientation.INLINE ) {
                    // Rotated a quarter turn clockwise so the text reads down the column.
                    drawCenteredString( ctx, p, s, NINETY_DEGREES );
                }
                else if ( go == GlyphOrientation.UPRIGHT ) {
                    drawCenteredString( ctx, p, s, 0 );
                }
                j++;
            }
            else {

                // String needs several boxes.

                Point p = getBox( j );

                if ( p.y + nb <= m_BoxesDown ) {

                    // String fits in the rest of the column.

                    adjustForBoxCenter( p );
                    p.y += ( nb - 1 ) * m_BoxSize.height / 2;
                    drawCenteredString( ctx, p, s, NINETY_DEGREES );
                    j += nb;
                }
                else {

                    // String doesn't fit in the rest of the column: draw
                    // what fits and handle the remainder next.

                    int boxes = m_BoxesDown - p.y;
                    int len = boxes * m_BoxSize.height;
                    String[] sp = breakString( strips[ i ], len );

                    adjustForBoxCenter( p );

                    p.y -= m_BoxSize.height / 2;
                    p.y += len / 2;

                    drawCenteredString( ctx, p, sp[ 0 ], NINETY_DEGREES );
                    j += boxes;

                    strips[ i ] = new Strip( sp[ 1 ], strips[ i ].getType() );
                    --i;
                }
            }
        }
    }

    /**
     * Render the boxes for the WritingMode.TB_LR writing mode.
     *
     * @param ctx The context
     */
    protected void renderBoxesTBLR( final GridRenderContext ctx ) {

        Strip[] strips = buildStrips();
        for ( int j = 0, i = 0; i < strips.length && j < m_BoxCount; i++ ) {

            String s = strips[ i ].getString();
            if ( s.length() == 0 ) {
                j++;
                continue;
            }

            int sl = ( int ) m_FontMeasurer.getWidth( s );

            GlyphOrientation go = m_GlyphOrientation;
            if ( go == GlyphOrientation.AUTO ) {
                switch ( strips[ i ].getType() ) {
                    case Strip.JOINED:  go = GlyphOrientation.INLINE;   break;
                    case Strip.CJK:     go = GlyphOrientation.UPRIGHT;  break;
                    case Strip.LATIN:   go = GlyphOrientation.INLINE;   break;
                    default: break;
                }
            }
            int nb;
            if ( go == GlyphOrientation.UPRIGHT ) {
                nb = 1;
            }
            else {
                nb = 1 + sl / m_BoxSize.height;
            }

            if ( nb == 1 ) {

                // String fits in one box.
                Point p = getBox( j );
                adjustForBoxCenter( p );
                if ( go == GlyphOrientation.INLINE ) {
                    // Turned the other way from TB_RL.
                    drawCenteredString( ctx, p, s, -NINETY_DEGREES );
                }
                else if ( go == GlyphOrientation.UPRIGHT ) {
                    drawCenteredString( ctx, p, s, 0 );
                }
                j++;
            }
            else {

                // String needs several boxes.

                Point p = getBox( j );

                if ( p.y + nb <= m_BoxesDown ) {

                    // String fits in the rest of the column.

                    adjustForBoxCenter( p );
                    p.y += ( nb - 1 ) * m_BoxSize.height / 2;
                    drawCenteredString( ctx, p, s, -NINETY_DEGREES );
                    j += nb;
                }
                else {

                    // String doesn't fit in the rest of the column: draw
                    // what fits and handle the remainder next.

                    int boxes = m_BoxesDown - p.y;
                    int len = boxes * m_BoxSize.height;
                    String[] sp = breakString( strips[ i ], len );

                    adjustForBoxCenter( p );

                    p.y -= m_BoxSize.height / 2;
                    p.y += len / 2;

                    drawCenteredString( ctx, p, sp[ 0 ], -NINETY_DEGREES );
                    j += boxes;

                    strips[ i ] = new Strip( sp[ 1 ], strips[ i ].getType() );
                    --i;
                }
            }
        }
    }

    /**
     * Draw the string centered on the specified point.
     *
     * @param ctx The context
     * @param centerPoint The center point
     * @param s The string to draw
     * @param degrees The angle to rotate, in radians
     */
    protected void drawCenteredString( final GridRenderContext ctx, final Point centerPoint,
                                       final String s, final double degrees ) {

        // Null or empty strings draw nothing, and the graphics transform is left unchanged.
        if ( ! StringUtil.notEmpty( s ) ) return;

        Graphics2D g2 = ctx.getGraphics();

        // The text is drawn about the origin after translating to the center point. The rotation
        // and translation are undone at the end in reverse order.
        g2.translate( centerPoint.x, centerPoint.y );
        if ( degrees != 0 ) g2.rotate( degrees );

        float width = m_FontMeasurer.getWidth( s );
        // Baseline origin placed so the text's center falls on the point: half its width to the
        // left, and half the ascent below the center.
        float xs = -width;
        float ys = m_FontMeasurer.getAscent();
        // Truncates before halving, so odd widths can round differently from the float value.
        int x = ( int ) xs / 2 + m_CharacterOffsetX;
        int y = ( int ) ys / 2 + m_CharacterOffsetY;
        g2.drawString( s, x, y );

        if ( m_FontUnderline || m_FontStrikethrough ) {
            FontRenderContext rc = g2.getFontRenderContext();
            // Offsets from the baseline y come from the font's own line metrics.
            LineMetrics metrics = m_Font.getLineMetrics( s, rc );
            if ( m_FontUnderline ) {
                float offset = metrics.getUnderlineOffset();
                float thickness = metrics.getUnderlineThickness();
                float yu = y + offset;
                g2.setStroke( new BasicStroke( thickness ) );
                GeneralPath path = new GeneralPath();
                path.moveTo( x, yu );
                path.lineTo( x + width, yu );
                g2.draw( path );
            }
            if ( m_FontStrikethrough ) {
                float offset = metrics.getStrikethroughOffset();
                float thickness = metrics.getStrikethroughThickness();
                float ys2 = y + offset;
                g2.setStroke( new BasicStroke( thickness ) );
                GeneralPath path = new GeneralPath();
                path.moveTo( x, ys2 );
                path.lineTo( x + width, ys2 );
                g2.draw( path );
            }
        }

        // Reverses the rotate and then the translate, so the caller's transform is restored for
        // the next box.
        if ( degrees != 0 ) g2.rotate( -degrees );
        g2.translate( -centerPoint.x, -centerPoint.y );
    }

    /**
     * Check if the character should be merged.
     *
     * @param c The character
     * @param inline True for inline
     */
    protected boolean mergeChar( final char c, final boolean inline ) {

        if ( inline ) {
            return ! CharUtil.isCJK( c );
        }
        else {
            return CharUtil.isArabic( c ) || CharUtil.isHebrew( c ) || CharUtil.isSyriac( c );
        }
    }

    /**
     * Break the string.
     *
     * @param strip The string to break
     * @param maxWidth The maximum width
     */
    protected String[] breakString( final Strip strip, final int maxWidth ) {

        String s = strip.getString();
        String[] sp = new String[ 2 ];
        sp[ 0 ] = s;
        sp[ 1 ] = "";
        char[] sa = s.toCharArray();
        // Starts at prefix length 1 and runs up to the full string. sp[0] can end up empty
        // when the first character alone is too wide.
        for ( int i = 1; i <= sa.length; i++ ) {
            float w = m_FontMeasurer.getWidth( sa, 0, i );
            if ( w > maxWidth ) {
                sp[ 0 ] = s.substring( 0, i - 1 );
                sp[ 1 ] = s.substring( i - 1 );
                break;
            }
        }
        return sp;
    }

    /**
     * Get the specified box position.
     *
     * @param i The index of the box
     */
    public Point getBox( final int i ) {

        int n;
        int m;

        if ( m_WritingMode == WritingMode.LR_TB ) {
            n = i % m_BoxesAcross;
            m = i / m_BoxesAcross;
        }
        else if ( m_WritingMode == WritingMode.TB_RL ) {
            // Columns run from right to left.
            m = i % m_BoxesDown;
            n = i / m_BoxesDown;
            n = m_BoxesAcross - n - 1;
        }
        else if ( m_WritingMode == WritingMode.RL_TB ) {
            // Reverse order per row
            n = i % m_BoxesAcross;
            m = i / m_BoxesAcross;
            n = m_BoxesAcross - n - 1;
        }
        else if ( m_WritingMode == WritingMode.TB_LR ) {
            // Boxes are in normal order but writing mode is top-to-bottom
            n = i / m_BoxesDown;
            m = i % m_BoxesDown;
        }
        else {
            // Unknown writing modes put every index in box 0,0.
            n = 0;
            m = 0;
        }

        return new Point( n, m );
    }

    /**
     * Adjust the point for box center.
     *
     * @param p The point
     */
    protected void adjustForBoxCenter( final Point p ) {

        // Converts the column/row indexes in p, in place, into the pixel center of that box.
        p.x = m_Left + p.x * m_BoxSize.width + m_BoxSize.width / 2;
        p.y = m_Top + p.y * m_BoxSize.height + m_BoxSize.height / 2;
    }

    /** 90 degrees */
    protected static final double NINETY_DEGREES = Math.toRadians( 90.0 );
}
