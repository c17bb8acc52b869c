/*
 * Wraps a block of text into positioned lines inside a rectangle and, for rotated text, turns
 * those line rectangles about the box. The text is split on line terminators when the object is
 * built. doLayout then wraps each piece with LBM, which measures growing substrings against the
 * width in twips, and records each line through addLine, which keeps a running bounding box. For
 * the quarter-turn ranges the rectangle's sides are swapped while wrapping and swapped back before
 * a rotate step moves every line with an AffineTransform. getHeight, getNextChar and getLines read
 * the results afterwards.
 */
package com.alvator.report2.logical;

import com.alvator.graphics.VerticalAlignment;
import com.alvator.graphics.font.IFontMeasurer;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for wrapping lines and performing rotations.
 *
 */
public class TextWrapperER3 implements ITextWrapper
{
    /**
     * Laid-out lines in reading order; this list is never cleared, so each doLayout call appends
     * to what earlier calls produced.
     */
    private List<Text> m_Lines = new ArrayList<Text>();
    /**
     * Vertical extent reached by the last wrap, in pixels; getHeight weighs it against the
     * rectangle and the grow and shrink flags.
     */
    private int m_Height;
    /**
     * The caller's Rectangle itself; during 90 and 270 degree layout its width and height are
     * swapped in place and then swapped back.
     */
    private Rectangle m_Rect;
    IFontMeasurer m_FontMeasurer;
    private boolean m_CanGrow;
    private boolean m_CanShrink;
    /**
     * A positive value indents only the first wrapped line of each entry; a negative value instead
     * indents every following line by the same amount.
     */
    private int m_FirstLineIndent;
    private VerticalAlignment m_VerticalAlignment;
    /**
     * Union of every added line rectangle, null until the first line; it is not reset between
     * layouts, and the rotate methods do nothing while it is null.
     */
    private Rectangle m_BoundingBox;
    /**
     * Count of characters consumed by the last layout, including one per terminator between split
     * entries.
     */
    private int m_NextChar;
    /**
     * Degrees, kept in 0 to 359 by setOrientation; the default of 0 is the unrotated case.
     */
    private int m_Orientation;
    private String[] m_LineArray;

    /**
     * Constructor.
     *
     * @param rc
     * @param str
     * @param fontMeasurer
     * @param canGrow
     * @param canShrink
     * @param indent
     * @param verticalAlignment
     */
    public TextWrapperER3(Rectangle rc, String str, IFontMeasurer fontMeasurer, boolean canGrow, boolean canShrink, int indent, VerticalAlignment verticalAlignment)
    {
        // Only splitting happens here; nothing is measured until doLayout, so the orientation can
        // be set in between.
        m_Rect = rc;
        m_FontMeasurer = fontMeasurer;
        m_CanGrow = canGrow;
        m_CanShrink = canShrink;
        m_FirstLineIndent = indent;
        m_VerticalAlignment = verticalAlignment;
        m_LineArray = splitIntoLines(str);
    }

    public void setOrientation(int orientation)
    {
        m_Orientation = orientation;
        // Reduces any angle into 0 to 359, e.g. 450 becomes 90 and -90 becomes 270, so doLayout's
        // range tests cover every input.
        while (m_Orientation >= 360)
        {
            m_Orientation -= 360;
        }

        while (m_Orientation < 0)
        {
            m_Orientation += 360;
        }
    }

    public void doLayout()
    {
        // Each quarter turn is chosen by range, so 45 lays out as 0 and 100 as 90; angles between
        // right angles get no partial rotation.
        if (m_Orientation < 90)
        {
            wrapLayout0(m_LineArray);
        }
        else
        if (m_Orientation < 180)
        {
            // Swap the sides so lines wrap against the box's height, which is the length a line
            // runs along after a quarter turn.
            invert(m_Rect);

            boolean canGrow = m_CanGrow;
            // Growth is off while wrapping so lines stop once the swapped height, the box's real
            // width, is full; the flag is restored afterwards for getHeight.
            m_CanGrow = false; // Cheat for rotation purposes
            wrapLayout0(m_LineArray);
            m_CanGrow = canGrow;

            // Restore the true sides before rotating, since the rotate step reads width and height
            // in their unswapped form.
            invert(m_Rect);
            rotate90();
        }
        else
        if (m_Orientation < 270)
        {
            // A half turn keeps the sides, so wrapping uses the box as given.
            wrapLayout0(m_LineArray);
            rotate180();
        }
        else
        {
            // Same swap, wrap and restore as the 90 degree case, ending with a turn the other way.
            invert(m_Rect);

            boolean canGrow = m_CanGrow;
            m_CanGrow = false; // Cheat for rotation purposes
            wrapLayout0(m_LineArray);
            m_CanGrow = canGrow;

            invert(m_Rect);
            rotate270();
        }
    }

    /**
     * Return the number of lines for this text.
     *
     * @return Number of laid out lines
     */
    public int getLineCount()
    {
        return m_Lines.size();
    }

    /**
     * Perform rendering calculations.
     *
     * @param textArray
     */
    protected void wrapLayout0(String[] textArray)
    {
        // Walks each split entry, cutting it into lines with LBM and stacking them lineHeight
        // apart from y 0; each line gets an x based on the rectangle, an absolute y, the usable
        // width and a height of ascent plus descent.
        int areaWidth = m_Rect.width;
        int currY = 0; // Lines are relativized to rect. Start at 0, 0.
        // Reset per layout so getNextChar reports only this pass.
        m_NextChar = 0;
        int lineHeight = getLineHeight();
        int ascent = getAscent();
        int descent = getDescent();
        int fontAscent = ascent + descent;
        int wrapAreaWidth = 0;
        int currX = 0;

        // Break into lines
        for (int i = 0; i < textArray.length; i++)
        {
            boolean first = true;
            int len = textArray[i].length();
            // Entries that are empty or only whitespace take the empty-line branch and produce one
            // blank line, though their length still counts toward m_NextChar.
            int trimmedLen = textArray[i].trim().length();
            int prevPos = 0;

            if (len != 0 && trimmedLen != 0)
            {
                LBM lbm = new LBM(textArray[i]);

                while (lbm.getPosition() < len)
                {
                    // Without growth, a line whose ascent would cross the box bottom ends layout;
                    // e.g. height 40, ascent 10, line height 14: lines start at y 0, 14 and 28,
                    // and the one at 42 is refused since 52 > 40.
                    if (!m_CanGrow && (currY + ascent) > m_Rect.height)
                    {
                        // Records how far into this entry layout got, so getNextChar points past
                        // the placed characters; m_Height stops at the last placed line.
                        m_NextChar += lbm.getPosition(); // Next line
                        m_Height = currY; // Limit the height
                        return;
                    }

                    currX = m_Rect.x; // Position line relative to rect
                    wrapAreaWidth = areaWidth;

                    // Example with width 200: indent 15 gives the first line x+15 and width 185;
                    // indent -15 leaves the first line at full width and puts later lines at x+15
                    // with width 185.
                    if (first && m_FirstLineIndent > 0)
                    {
                        currX += m_FirstLineIndent;
                        wrapAreaWidth -= m_FirstLineIndent;
                    }
                    else if (!first && m_FirstLineIndent < 0)
                    {
                        currX -= m_FirstLineIndent;
                        wrapAreaWidth += m_FirstLineIndent;
                    }

                    // Get the next max. line
                    lbm.nextLayout(wrapAreaWidth);
                    int currPos = lbm.getPosition();

                    Text textObj = new Text();
                    textObj.line = textArray[i].substring(prevPos, currPos);
                    textObj.rc.x = currX;
                    textObj.rc.y = currY + m_Rect.y; // Position line relative to rect
                    textObj.rc.width = wrapAreaWidth;
                    textObj.rc.height = fontAscent;
                    addLine(textObj);

                    currY += lineHeight;
                    prevPos = currPos;
                    first = false;
                }

                // The whole entry was placed, so its full length counts, plus one for the
                // terminator unless this is the last entry.
                m_NextChar += len;

                if (i < textArray.length - 1) m_NextChar++; // For line terminator
            }
            else // Empty line
            {
                // Same height limit as above; breaking here still sets m_Height from currY after
                // the loop.
                if (!m_CanGrow && (currY + ascent) > m_Rect.height)
                {
                    break;
                }

                currX = m_Rect.x; // Position line relative to rect
                wrapAreaWidth = areaWidth;

                if (first && m_FirstLineIndent > 0)
                {
                    currX += m_FirstLineIndent;
                    wrapAreaWidth -= m_FirstLineIndent;
                }
                else if (!first && m_FirstLineIndent < 0)
                {
                    currX -= m_FirstLineIndent;
                    wrapAreaWidth += m_FirstLineIndent;
                }

                // A blank line still takes a rectangle and a full line of height, so gaps between
                // entries survive wrapping and rotation.
                Text textObj = new Text();
                textObj.line = "";
                textObj.rc.x = currX;
                textObj.rc.y = currY + m_Rect.y; // Position line relative to rect
                textObj.rc.width = wrapAreaWidth;
                textObj.rc.height = fontAscent;
                addLine(textObj);

                currY += lineHeight;
                m_NextChar += len;

                if (i < textArray.length - 1) m_NextChar++; // For line terminator
            }
        }

        m_Height = currY;
    }

    protected void addLine(Text text)
    {
        // Starts the bounding box from a copy of the first rectangle and widens it with each later
        // one.
        if (m_BoundingBox == null)
        {
            m_BoundingBox = new Rectangle(text.rc);
        }
        else
        {
            m_BoundingBox = m_BoundingBox.union(text.rc);
        }

        m_Lines.add(text);
    }

    /**
     * Invert the rectangle
     *
     * @param r
     */
    protected void invert(Rectangle r)
    {
        // Swaps width and height in place and leaves the position unchanged.
        int h = r.width;
        r.width = r.height;
        r.height = h;
    }

    /**
     * Dump to stdout.
     *
     * @param msg
     * @param textObj
     */
    protected void dump(String msg, Text textObj)
    {
        // Debug output of one line's rectangle.
        System.out.println(msg + ": " + textObj.rc.x + "," + textObj.rc.y + "," + textObj.rc.width + "," + textObj.rc.height);
    }

    /**
     * 90 Rotation.
     */
    protected void rotate90()
    {
        // A quarter turn sends a point (x, y) to (tX - y, x), so the first line lands along the
        // right edge at tX and later lines step left.
        if (m_BoundingBox != null)
        {
            float tX = m_Rect.width;

            if (m_VerticalAlignment == VerticalAlignment.CENTER)
            {
                tX = (m_Rect.width - ((m_Rect.width - m_BoundingBox.height) / 2));
            }

            if (m_VerticalAlignment == VerticalAlignment.BOTTOM)
            {
                // Moves the block to the left edge, so the lines span x 0 to the block's depth.
                tX = m_BoundingBox.height;
            }

            AffineTransform at = new AffineTransform();
            at.translate(tX, 0);
            at.rotate(Math.PI / 2);

            transformLines(at);
        }
    }

    /**
     * 180 Rotation.
     */
    protected void rotate180()
    {
        if (m_BoundingBox != null)
        {
            // A half turn maps (x, y) to (width - x, tY - y); with shrink the block is flipped
            // within its own depth, otherwise within the full box height.
            int tY = m_CanShrink ? m_BoundingBox.height : m_Rect.height;
            AffineTransform at = new AffineTransform();
            at.translate(m_Rect.width, tY);
            at.rotate(Math.PI);

            transformLines(at);
        }
    }

    /**
     * 270 Rotation.
     */
    protected void rotate270()
    {
        if (m_BoundingBox != null)
        {
            float tX = 0;
            // A turn the other way maps (x, y) to (tX + y, tY - x), so the first line runs up the
            // left edge from tY and later lines step right; tY is the block's line width with
            // shrink, else the box height.
            float tY = m_CanShrink ? m_BoundingBox.width : m_Rect.height;

            if (m_VerticalAlignment == VerticalAlignment.CENTER)
            {
                // CENTER and BOTTOM shift the block right by half or all of the slack between the
                // box width and the block's depth.
                tX = (m_Rect.width - m_BoundingBox.height) / 2;
            }

            if (m_VerticalAlignment == VerticalAlignment.BOTTOM)
            {
                tX = m_Rect.width - m_BoundingBox.height;
            }

            AffineTransform at = new AffineTransform();
            at.translate(tX, tY);
            at.rotate(-(Math.PI / 2));

            transformLines(at);
        }
    }

    /**
     * Turns each line about the rectangle's origin rather than the page origin, then puts the
     * offset back; getBounds turns the rotated shape into an integer rectangle, which for
     * right-angle turns is the turned box.
     */
    protected void transformLines(AffineTransform at)
    {
        // Move the lines to 0,0
        for (Text t: m_Lines)
        {
            t.rc.x -= m_Rect.x;
            t.rc.y -= m_Rect.y;
        }

        // Perform the transform
        for (Text t: m_Lines)
        {
            t.rc = at.createTransformedShape(t.rc).getBounds();
        }

        // Move the lines back
        for (Text t: m_Lines)
        {
            t.rc.x += m_Rect.x;
            t.rc.y += m_Rect.y;
        }
    }

    /**
     * @return Lines iterator
     */
    public Iterator getLines()
    {
        return m_Lines.iterator();
    }

    /**
     * @return The Height
     */
    public int getHeight()
    {
        // Reports the laid-out height only where the flags allow; e.g. box 100 and text 60 give 60
        // with shrink and 100 without, and text 130 gives 130 with grow and 100 without.
        if (m_Height < m_Rect.height)
        {
            return m_CanShrink ? m_Height : m_Rect.height;
        }
        if (m_Height > m_Rect.height)
        {
            return m_CanGrow ? m_Height : m_Rect.height;
        }
        return m_Height;
    }

    public int getLineHeight()
    {
        // Font metrics are in twips, twenty per pixel as nextLayout converts; the cast applies
        // before the integer division, so 275 becomes 13.
        return (int)m_FontMeasurer.getHeight() / 20;
    }

    public int getAscent()
    {
        return (int)m_FontMeasurer.getAscent() / 20;
    }

    public int getDescent()
    {
        return (int)m_FontMeasurer.getDescent() / 20;
    }

    public int getLeading()
    {
        return (int)m_FontMeasurer.getLeading() / 20;
    }

    /**
     * @return Index of the first character that was not laid out
     */
    public int getNextChar()
    {
        return m_NextChar;
    }

    /**
     * Returns the str as an array.
     * Once returned Strings may be safely checked to see if they're empty or not.
     *
     * @param string The String to be split
     * @return The lines, at least one
     */
    protected String[] splitIntoLines(String string)
    {
        // Treats \n, \r, \r\n and \n\r each as one break, but two equal characters as two; a
        // trailing break adds no empty entry. E.g. "a\r\n\nb" gives a, an empty entry and b, and
        // "" gives one empty entry.
        List<String> textList = new ArrayList<String>();

        int length = string.length();
        int start = 0;

        for (int i = 0; i < length; i++)
        {
            char c = string.charAt(i);

            if (c == '\n' || c == '\r')
            {
                textList.add(string.substring(start, i));

                if (i + 1 < length)
                {
                    char d = string.charAt(i + 1);

                    if ((d == '\n' || d == '\r') && c != d)
                    {
                        i++;
                    }
                }

                start = i + 1;
            }
        }

        if (start < length)
        {
            textList.add(string.substring(start, length));
        }

        if (textList.size() == 0) textList.add("");

        String[] lines = new String[textList.size()];
        textList.toArray(lines);
        return lines;
    }

    /**
     * Line Break Management
     *
     * Manages line breaking for a single line of text
     */
    private class LBM
    {
        private String m_Line;
        private int m_Position; // Next start position

        /**
         * Constructor.
         *
         * @param line String for manage
         */
        public LBM(String line)
        {
            // Tabs become spaces in this copy so they count as break points and are measured as
            // blanks.
            m_Line = line.replace('\t', ' ');
        }

        /**
         * @return Current move position
         */
        public int getPosition()
        {
            return m_Position;
        }

        /**
         * Calculate next layout move position
         *
         * @param px Maximum allowed width in pixel
         */
        public void nextLayout(int px)
        {
            // Widths are compared in twips; e.g. 100 px allows anything narrower than 2000.
            int twips = 20 * px; // Convert to twips
            int start = m_Position;
            int pos = start;
            int stop = m_Line.length();
            int lastBlank = -1;

            // Grows the candidate one character at a time, measuring the whole span from start
            // each time, and stops at the first character that makes it at least as wide as the
            // limit.
            while (pos < stop)
            {
                if (m_Line.charAt(pos) == ' ')
                {
                    lastBlank = pos;
                }

                String work = m_Line.substring(start, pos + 1);

                if ((int)m_FontMeasurer.getWidth(work) < twips) pos++;
                else
                {
                    if (lastBlank >= 0)
                    {
                        // Break after the last blank, leaving the blank at the end of this line;
                        // e.g. if "ab c" is too wide, the line is "ab " and the next begins at c.
                        // With no blank, the line ends before the character that overflowed.
                        pos = lastBlank + 1; // After blank
                    }
                    else
                    if (pos == start)
                    {
                        // A single character wider than the limit is still placed, so the outer
                        // loop always advances.
                        pos++; // Keep at least one character
                    }

                    break;
                }
            }

            m_Position = pos; // Next start position
        }
    }
}
