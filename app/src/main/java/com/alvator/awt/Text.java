/*
 * Holds one laid-out line of text with its width and start point, together with static string and
 * drawing helpers. The draw methods place str at pt: align 1 puts its left edge at pt.x, 2 its
 * right edge, and any other value its centre. The four vertical variants differ only in how pt.y
 * relates to the baseline, and empty strings draw nothing. getIndexFromPixelPos turns an x offset
 * within a line into the nearest caret column.
 */
package com.alvator.awt;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

public class Text implements Alignment
{
    public String     m_Text;
    public int        m_Width;
    /**
     * The editor adds its x to the line's pixel position and uses its y as the baseline offset
     * from the text origin; the constructor leaves it null.
     */
    public Point      m_StartPoint;

    // utility methods

    public static String withoutNL(String str) {
	// Each newline becomes a space, so the length and all indexes stay the same.
	StringBuffer b = new StringBuffer(str);
	int len = b.length();
	for(int n = 0; n < len; n++) {
	    if(b.charAt(n) == '\n')
		b.setCharAt(n, ' ');
	}

	return b.toString();
    }

    /**
     * Inserts a space before each capital that follows a non-capital, skipping index 0, so
     * "ParseHTMLText" becomes "Parse HTMLText". The extra n++ and len++ step over the inserted
     * space.
     */
    public static String spacesAtCaps(String str) {
	StringBuffer b = new StringBuffer(str);
	int len = b.length();
	for(int n = 1; n < len; n++) {
	    if(Character.isUpperCase(b.charAt(n)) &&
	       !Character.isUpperCase(b.charAt(n - 1))) {
		b.insert(n, ' ');
		n++;
		len++;
	    }
	}

	return b.toString();
    }

    public static void drawBaseline(Graphics g, Point pt, int align, String str) {
	if(str.length() == 0)
	    return;

	FontMetrics fm = g.getFontMetrics();
	if(align == 1)
	    g.drawString(str, pt.x, pt.y);
	else if(align == 2) {
	    int w = fm.stringWidth(str);
	    g.drawString(str, pt.x - w, pt.y);
	} else {
	    int w = fm.stringWidth(str);
	    g.drawString(str, pt.x - w / 2, pt.y);
	}
    }

    public static void drawTop(Graphics g, Point pt, int align, String str) {
	if(str.length() == 0)
	    return;

	FontMetrics fm = g.getFontMetrics();
	// pt.y is the top here, with the baseline one font height below it.
	int baseline = pt.y + fm.getHeight();

	if(align == 1)
	    g.drawString(str, pt.x, baseline);
	else if(align == 2) {
	    int w = fm.stringWidth(str);
	    g.drawString(str, pt.x - w, baseline);
	} else {
	    int w = fm.stringWidth( str );
	    g.drawString(str, pt.x - w / 2, baseline);
	}
    }

    public static void drawBottom(Graphics g, Point pt, int align, String str) {
	if(str.length() == 0)
	    return;

	FontMetrics fm = g.getFontMetrics();
	// Places the baseline so that descenders end at pt.y.
	int baseline = pt.y - fm.getDescent();

	if(align == 1)
	    g.drawString(str, pt.x, baseline);
	else if(align == 2) {
	    int w = fm.stringWidth(str);
	    g.drawString(str, pt.x - w, baseline);
	} else {
	    int w = fm.stringWidth(str);
	    g.drawString(str, pt.x - w / 2, baseline);
	}
    }

    public static void drawVCenter(Graphics g, Point pt, int align, String str) {
	if(str.length() == 0)
	    return;

	FontMetrics fm = g.getFontMetrics();
	// Puts the baseline half an ascent below pt.y, which roughly centres capitals on it.
	int baseline = pt.y + fm.getAscent()/2;

	if(align == 1)
	    g.drawString(str, pt.x, baseline);
	else if(align == 2) {
	    int w = fm.stringWidth(str);
	    g.drawString(str, pt.x - w, baseline);
	} else {
	    int w = fm.stringWidth(str);
	    g.drawString(str, pt.x - w / 2, baseline);
	}
    }

    public static void drawBaseline(Graphics g, int x, int y, int align, String str) {
	drawBaseline(g, new Point(x,y), align, str);
    }

    public static void drawVCenter(Graphics g, int x, int y, int align, String str) {
	drawVCenter(g, new Point(x,y), align, str);
    }

    public static void drawTop(Graphics g, int x, int y, int align, String str) {
	drawTop(g, new Point(x,y), align, str);
    }

    public static void drawBottom(Graphics g, int x, int y, int align, String str) {
	drawBottom(g, new Point(x,y), align, str);
    }

    /**
     * Finds the first prefix wider than x and returns whichever is nearer, its length or the one
     * before, with ties going to the shorter. With prefix widths 0, 7 and 14 and x = 9, it returns
     * 1. An x past the end of the line gives the line length, and an x below zero gives 0.
     */
    public static int getIndexFromPixelPos(String line, TextBlock block, int x) {
	int prev = 0;
	for(int n = 0; n <= line.length(); n++) {
	    int w = block.stringWidth(line.substring(0,n));
	    if(w > x) {
		if(w - x < x - prev || n == 0)
		    return n;
		else
		    return n - 1;
	    }
	    prev = w;
	}

	return line.length();
    }

    public Text(String str, int w) {
	m_Text  = str;
	m_Width = w;
    }
}
