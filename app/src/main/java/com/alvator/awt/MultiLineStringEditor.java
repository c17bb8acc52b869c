/*
 * Edits a multi-line string in place on an AWT component, anchored at a point, and writes every
 * change back to an ITextHolder. The text lives in a StringBuffer. The selection anchor m_Down and
 * the caret m_Up are both character indexes into it, and the mouse and key handlers either move
 * them or splice the buffer. Each change to the text calls buildRect, which lays out a new
 * TextBlock and box. updateDisplay then pushes the text to the holder and paints straight onto the
 * component's Graphics. Unfocused, only a grey outline is drawn; focused, it draws a shadowed box
 * with a caret or a selection highlight.
 */
package com.alvator.awt;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.canvas.geometry.RectangleEx;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;

public final class MultiLineStringEditor extends KeyTool {
    /**
     * Toggled by gotFocus and lostFocus; draw uses it to choose between the outline and the full
     * editor.
     */
    boolean m_Selected;
    Component m_Component;
    Point m_Point;
    ITextHolder m_TextHolder;
    /**
     * Holder text captured at construction, possibly null; Escape restores it.
     */
    String m_OriginalString;
    /**
     * Most edits replace this buffer with a new one rather than changing it, so keep no reference
     * to it.
     */
    StringBuffer m_StringBuffer;
    /**
     * Layout of the current text that every pixel and index conversion reads, so buildRect must
     * rebuild it after the buffer changes.
     */
    TextBlock m_TextBlock;
    RectangleEx m_Rect;
    /**
     * Selection anchor, while m_Up is the caret end. The selection runs from the smaller to the
     * larger and is empty when they are equal. assertValid requires both to lie between 0 and the
     * buffer length.
     */
    int m_Down;
    int m_Up;
    /**
     * A value of 1 selects the TextBlock's centre layout and drawing methods; any other value
     * selects the top ones.
     */
    int m_Align;

    /**
     * GAP>>1, which is 2 pixels, widens each side of an empty-width box. SHADOW is both the shadow
     * offset and the margin kept for it inside m_Rect.
     */
    static final int GAP = 5;
    static final int SHADOW = 3;
    static final int LEFTINSET = 2;
    static final int TOPINSET = 2;
    static final int RIGHTINSET = 6;
    static final int BOTTOMINSET = 4;
    static final int MIN_CHAR = 28;

    /**
     * Selects the whole text so that typing replaces it, builds the layout, then paints once.
     * m_Selected starts false, so that first paint is only the outline.
     */
    public MultiLineStringEditor(Component c, Point pt, ITextHolder th,
            int align) {
        m_Component = c;
        m_Point = pt;
        // A starting rectangle at the point gives buildRect's shrink check an old box to compare
        // against.
        m_Rect = new RectangleEx(pt);
        m_TextHolder = th;

        m_OriginalString = m_TextHolder.getText();
        m_StringBuffer = new StringBuffer();
        if (m_OriginalString != null)
            m_StringBuffer.append(m_OriginalString);

        m_Align = align;
        m_Down = 0;
        m_Up = m_StringBuffer.length();
        buildRect();
        Graphics g = m_Component.getGraphics();
        draw(g);
        g.dispose();
        assertValid();
    }

    /********************** external interface **********************/

    public void gotFocus() {
        m_Selected = true;
    }

    public void lostFocus() {
        m_Selected = false;
    }

    public RectangleEx getPaintRect() {
        return m_Rect;
    }

    /**
     * Moves the box by the offset between the old and new point, without relayout or repaint; for
     * example, moving from (10,20) to (15,18) shifts m_Rect by (5,-2). m_Point is the same Point
     * the constructor received, so it is updated in place.
     */
    public void setPoint(Point pt) {
        if (m_Point.x == pt.x && m_Point.y == pt.y)
            return;

        int x = pt.x - m_Point.x;
        int y = pt.y - m_Point.y;

        m_Point.x = pt.x;
        m_Point.y = pt.y;

        m_Rect.move(x, y);
    }

    public void selDown(Point pt) {
        // indexFromPixelPoint subtracts the text origin from pt in place, so the caller's point
        // changes.
        int down = indexFromPixelPoint(pt);
        // Repaints only when the selection is not already collapsed at this index.
        if (down != m_Down || down != m_Up) {
            m_Down = down;
            m_Up = m_Down;
            updateDisplay();
            assertValid();
        }
    }

    public void selUp(Point pt) {
        // Only the caret end moves, so dragging extends the selection from the anchor that selDown
        // set.
        int up = indexFromPixelPoint(pt);
        if (up != m_Up) {
            m_Up = up;
            updateDisplay();
            assertValid();
        }
    }

    public void selAll() {
        m_Down = 0;
        m_Up = m_StringBuffer.length();
        updateDisplay();
        assertValid();
    }

    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
        // Home and End go to the start and end of the whole text, not of the line. With Shift
        // held, the anchor stays put and the selection grows.
        case KeyEvent.VK_HOME:
            m_Up = 0;
            if (!e.isShiftDown())
                m_Down = m_Up;
            updateDisplay();
            break;

        case KeyEvent.VK_END:
            m_Up = m_StringBuffer.length();
            if (!e.isShiftDown())
                m_Down = m_Up;
            updateDisplay();
            break;

        case KeyEvent.VK_LEFT:
            if (m_Up > 0)
                m_Up--;
            if (!e.isShiftDown())
                m_Down = m_Up;
            updateDisplay();
            break;

        case KeyEvent.VK_RIGHT:
            if (m_Up < m_StringBuffer.length())
                m_Up++;
            if (!e.isShiftDown())
                m_Down = m_Up;
            updateDisplay();
            break;

        // Moves one font height above the top of the caret's line. On the first line that point
        // falls above the text, so indexFromPixelPoint returns 0 and the caret jumps to the start.
        case KeyEvent.VK_UP: {
            Point pt = pixelPointFromIndex(m_Up);
            pt.y -= m_TextBlock.fontHeight();
            int index = indexFromPixelPoint(pt);
            if (index >= 0) {
                m_Up = index;
                if (!e.isShiftDown())
                    m_Down = m_Up;
                updateDisplay();
            }
            break;
        }

        // Below the last line the row number reaches getNoLines, which yields the buffer length,
        // so the caret goes to the end.
        case KeyEvent.VK_DOWN: {
            Point pt = pixelPointFromIndex(m_Up);
            pt.y += m_TextBlock.fontHeight();
            int index = indexFromPixelPoint(pt);
            if (index >= 0) {
                m_Up = index;
                if (!e.isShiftDown())
                    m_Down = m_Up;
                updateDisplay();
            }
            break;
        }

        case KeyEvent.VK_DELETE:
            // Copying before the removal below makes Shift+Delete a cut.
            if (e.isShiftDown())
                copyToClipboard();

            // With no selection, widening the caret by one deletes the character after it: "abc"
            // with the caret at 1 becomes "ac" with the caret still at 1. At the end of the text
            // nothing is deleted.
            if (m_Up == m_Down) {
                if (m_Up == m_StringBuffer.length())
                    break;
                m_Up++;
            }

            String str = getBeginString();
            String end = getEndString();

            m_StringBuffer = new StringBuffer();
            m_StringBuffer.append(str);
            m_StringBuffer.append(end);
            m_Up = str.length();
            m_Down = m_Up;

            buildRect();
            updateDisplay();
            break;

        // Shift+Insert pastes and Ctrl+Insert copies; when both modifiers are held, both run,
        // paste first.
        case KeyEvent.VK_INSERT:
            if (e.isShiftDown())
                pasteFromClipboard();

            if (e.isControlDown())
                copyToClipboard();
            break;

        case KeyEvent.VK_BACK_SPACE:
            // With no selection, the character before the caret is removed: "abc" with the caret
            // at 2 becomes "ac" with the caret at 1. At index 0 the method returns before
            // assertValid.
            if (m_Up == m_Down) {
                if (m_Up == 0)
                    return;
                m_Up--;
            }

            str = getBeginString();
            end = getEndString();
            m_StringBuffer = new StringBuffer();
            m_StringBuffer.append(str);
            m_StringBuffer.append(end);
            m_Down = m_Up = str.length();
            buildRect();
            updateDisplay();
            break;

        case KeyEvent.VK_ENTER:
            // Replaces any selection with a newline and puts the caret just after it.
            str = getBeginString();
            end = getEndString();
            m_StringBuffer = new StringBuffer();
            m_StringBuffer.append(str);
            m_StringBuffer.append('\n');
            m_StringBuffer.append(end);
            m_Up = str.length() + 1;
            m_Down = m_Up;
            buildRect();
            updateDisplay();
            break;

        case KeyEvent.VK_ESCAPE:
            // Restores the original text, selects all of it, and pushes it back to the holder
            // through updateDisplay.
            m_StringBuffer = new StringBuffer();
            if (m_OriginalString != null)
                m_StringBuffer.append(m_OriginalString);
            m_Down = 0;
            m_Up = m_StringBuffer.length();
            buildRect();
            updateDisplay();
            break;
        }
        assertValid();
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (!acceptChar(c))
            return;

        // Any selection is removed first and the caret moved to its start. For "hello" with 1..4
        // selected, typing X gives "hXo" with the caret at 2.
        if (m_Down != m_Up) {
            StringBuffer str = new StringBuffer();
            str.append(getBeginString());
            str.append(getEndString());
            m_StringBuffer = str;
            m_Up = Math.min(m_Down, m_Up);
        }
        m_StringBuffer.insert(m_Up, c);
        m_Up++;
        m_Down = m_Up;
        buildRect();
        updateDisplay();
        assertValid();
    }

    public void draw(Graphics g) {
        if (!m_Selected)
            drawOutline(g);
        else
            drawEditor(g);
    }

    /********************** painting methods **********************/

    boolean acceptChar(char c) {
        // Codes below 28 include backspace, tab, newline, carriage return and escape, so typing
        // never inserts them; keyPressed handles those keys. Delete (127) is excluded likewise.
        return (c >= 28 && c != 127);
    }

    /**
     * The outline leaves out the SHADOW margin at the right and bottom of m_Rect.
     */
    void drawOutline(Graphics g) {
        g.setColor(Color.lightGray);
        g.drawRect(m_Rect.left, m_Rect.top, m_Rect.width() - SHADOW,
                m_Rect.height() - SHADOW);
    }

    void drawEditor(Graphics g) {
        RectangleEx rt = (RectangleEx) m_Rect.clone();

        // The shadow is drawn first, offset by SHADOW, and then covered by the white box so that
        // only its right and bottom edges show.
        g.setColor(Color.gray);
        g.fillRect(rt.left + SHADOW, rt.top + SHADOW, rt.width() - SHADOW, rt
                .height()
                - SHADOW);

        g.setColor(Color.white);
        g.fillRect(rt.left, rt.top, rt.width() - SHADOW, rt.height() - SHADOW);

        g.setColor(Color.black);
        g.drawRect(rt.left, rt.top, rt.width() - SHADOW, rt.height() - SHADOW);

        if (m_Align == 1)
            m_TextBlock.drawCenter(g, m_Point);
        else
            m_TextBlock.drawTop(g, m_Point);

        // Empty text shows no caret.
        if (m_StringBuffer.length() == 0)
            return;

        if (m_Down == m_Up) {
            Point pt = pixelPointFromIndex(m_Up);
            g.setColor(Color.blue);
            // The caret is a blue line running from the line top down one font height.
            g.drawLine(pt.x, pt.y, pt.x, pt.y + m_TextBlock.fontHeight());
        } else {
            Point ptStart = textPointFromIndex(selStart());
            Point ptStop = textPointFromIndex(selStop());

            // A selection on one row is drawn as a single span. Otherwise it covers the first row
            // from the start column to its end, the middle rows whole, and the last row up to the
            // stop column.
            if (ptStart.y == ptStop.y) {
                Text ri = m_TextBlock.getLine(ptStart.y);
                drawSelectedLine(g, ri, ptStart.x, ptStop.x);
            } else {
                Text ri = m_TextBlock.getLine(ptStart.y);
                drawSelectedLine(g, ri, ptStart.x, ri.m_Text.length());

                for (int y = ptStart.y + 1; y <= ptStop.y - 1; y++) {
                    ri = m_TextBlock.getLine(y);
                    drawSelectedLine(g, ri, 0, ri.m_Text.length());
                }

                ri = m_TextBlock.getLine(ptStop.y);
                drawSelectedLine(g, ri, 0, ptStop.x);
            }
        }
    }

    /**
     * Paints a blue bar over columns start to stop of one line and redraws those characters in
     * white on top. m_StartPoint.y serves as the line's baseline offset from the text origin, and
     * the bar begins one ascent above it.
     */
    void drawSelectedLine(Graphics g, Text ri, int start, int stop) {
        String line = ri.m_Text;

        Point pt = getTextOrigin();
        int baseline = pt.y + ri.m_StartPoint.y;
        int left = pt.x + ri.m_StartPoint.x
                + m_TextBlock.stringWidth(line.substring(0, start));
        int right = pt.x + ri.m_StartPoint.x
                + m_TextBlock.stringWidth(line.substring(0, stop));

        g.setColor(Color.blue);
        g.fillRect(left, baseline - m_TextBlock.fontAscent(), right - left,
                m_TextBlock.fontHeight());

        g.setColor(Color.white);
        line = line.substring(start, stop);
        if (line.length() > 0)
            g.drawString(line, left, baseline);
    }

    /**
     * Adds back the insets that buildRect took off, giving the layout rectangle's top-left corner;
     * empty-width text is the exception, shifted by the 2 pixels of GAP widening.
     */
    Point getTextOrigin() {
        return new Point(m_Rect.left + LEFTINSET, m_Rect.top + TOPINSET);
    }

    /**
     * Returns the top-left of the caret cell. y is the origin plus the row times the font height;
     * x is the origin plus the line's start x plus the width of the characters before the column.
     */
    Point pixelPointFromIndex(int index) {
        Point ptTextPt = textPointFromIndex(index);
        Text ri = m_TextBlock.getLine(ptTextPt.y);
        String line = ri.m_Text;

        Point result = getTextOrigin();
        result.y += m_TextBlock.fontHeight() * ptTextPt.y;
        result.x = result.x + ri.m_StartPoint.x
                + m_TextBlock.stringWidth(line.substring(0, ptTextPt.x));

        return result;
    }

    /**
     * Points above the text give 0 and points below the last line give the buffer length.
     * Otherwise the row is the vertical offset divided by the font height (32 with a height of 15
     * gives row 2), and the column is the nearest character boundary.
     */
    int indexFromPixelPoint(Point pt) {
        Point org = getTextOrigin();
        pt.x -= org.x;
        pt.y -= org.y;

        if (pt.y < 0)
            return 0;

        int h = m_TextBlock.fontHeight();
        int no = pt.y / h;

        if (no >= m_TextBlock.getNoLines())
            return m_StringBuffer.length();

        Text rt = m_TextBlock.getLine(no);
        pt.x -= rt.m_StartPoint.x;
        int posX = Text.getIndexFromPixelPos(rt.m_Text, m_TextBlock, pt.x);

        return indexFromTextPoint(new Point(posX, no));
    }

    Point textPointFromIndex(int index) {
        return m_TextBlock.getPos(index);
    }

    /**
     * Adds each earlier line's length plus one for its separator. With lines "ab" and "cde",
     * column 1 of row 1 is 2 + 1 + 1 = 4.
     */
    int indexFromTextPoint(Point pt) {
        int idx = 0;
        for (int row = 0; row < pt.y; row++) {
            Text ri = m_TextBlock.getLine(row);
            idx += ri.m_Text.length() + 1;
        }

        return idx + pt.x;
    }

    void copyToClipboard() {
        if (m_Down == m_Up)
            return;
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The StringSelection serves both as the contents and as the clipboard owner.
        StringSelection text = new StringSelection(getSelectedString());
        cb.setContents(text, text);
    }

    /**
     * Replaces the selection with the clipboard text and leaves the pasted text selected: "abcd"
     * with 1..3 selected and "XY" pasted gives "aXYd" with 1..3 selected. If the clipboard holds
     * no string, getTransferData throws, the failure is logged, and nothing changes.
     */
    void pasteFromClipboard() {
        Toolkit toolKit = Toolkit.getDefaultToolkit();
        Clipboard clipBoard = toolKit.getSystemClipboard();
        Transferable t = clipBoard.getContents(this);

        if (t != null) {
            try {
                String data = (String) t
                        .getTransferData(DataFlavor.stringFlavor);

                // Normalising the anchor to the selection start makes m_Down + data.length() the
                // end of the pasted text.
                m_Down = selStart();
                m_Up = selStop();

                String str = getBeginString() + data + getEndString();
                m_Up = m_Down + data.length();

                m_StringBuffer = new StringBuffer(str);

                buildRect();
                updateDisplay();
                assertValid();
            } catch (Exception ex) {
                ElxLoggerJ.getLogger(MultiLineStringEditor.class).warn(
                        "MultiLineStringEditor: Couldn't get clipboard contents in format: "
                        + DataFlavor.stringFlavor.getHumanPresentableName(), ex);
            }
        }
    }

    /********************** string manipulation methods **********************/

    protected String getString() {
        return m_StringBuffer.toString();
    }

    protected String getBeginString() {
        // Clamped to the buffer length so that substring cannot run past the end.
        int p = Math.min(m_StringBuffer.length(), selStart());
        if (p == 0)
            return "";
        return m_StringBuffer.toString().substring(0, p);
    }

    protected String getSelectedString() {
        if (m_Down == m_Up)
            return "";
        return m_StringBuffer.toString().substring(selStart(), selStop());
    }

    protected String getEndString() {
        String str = m_StringBuffer.toString();

        int p = selStop();
        if (p >= str.length())
            return "";
        return str.substring(p);
    }

    protected String getDisplayString() {
        return getString();
    }

    protected void updateDisplay() {
        // Runs on every caret move as well as on edits, so the holder always mirrors the buffer.
        m_TextHolder.setText(getString());
        Graphics g = m_Component.getGraphics();
        draw(g);
        g.dispose();
    }

    /**
     * Maps m_Rect through the component Graphics' transform into device space, so the repaint
     * covers the box where it appears on screen, shifted one pixel up and left.
     */
    protected void invalidateRect() {
        Graphics2D g = (Graphics2D) m_Component.getGraphics();
        AffineTransform tx = g.getTransform();
        g.dispose();

        Shape shape = new Rectangle(m_Rect.left, m_Rect.top, m_Rect.width(),
                m_Rect.height());

        shape = tx.createTransformedShape(shape);
        Rectangle r = shape.getBounds();
        m_Component.repaint(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
    }

    /**
     * Lays out the text, takes the box for the current alignment, widens an empty-width box by
     * GAP, then adds the insets.
     */
    protected void buildRect() {
        m_TextBlock = TextBlock.buildTextBlock(getDisplayString());

        RectangleEx rt;
        if (m_Align == 1)
            rt = m_TextBlock.getPaintRectCenter(m_Point);
        else
            rt = m_TextBlock.getPaintRectTop(m_Point);

        if (rt.width() == 0) {
            rt.left -= GAP >> 1;
            rt.right += GAP >> 1;
        }
        rt.left -= LEFTINSET;
        rt.top -= TOPINSET;
        rt.right += RIGHTINSET;
        rt.bottom += BOTTOMINSET;

        // Drawing goes straight to the screen, so an area the old box covered further left or
        // lower than the new one is repainted to clear it. This must run before m_Rect is
        // replaced.
        if (m_Rect.left < rt.left || m_Rect.bottom > rt.bottom)
            invalidateRect();

        m_Rect = rt;
        assertValid();
    }

    protected int selStart() {
        return Math.min(m_Down, m_Up);
    }

    protected int selStop() {
        return Math.max(m_Down, m_Up);
    }

    /********************** diagnostic methods **********************/

    void assertValid() {
        int len = m_StringBuffer.length();
        assert m_Down >= 0;
        assert m_Up >= 0;
        assert m_Down <= len;
        assert m_Up <= len;
    }
}
