/*
 * Base for shapes bounded by a rectangle, which holds the rectangle plus a minimum width and
 * height. Snapping and hit tests use the rectangle, and all three values round-trip through the
 * string property map under the rect, minwidth and minheight keys.
 */
package com.alvator.canvas.corego;

import com.alvator.canvas.geometry.Geometry;
import com.alvator.canvas.geometry.RectangleEx;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

@SuppressWarnings("serial")
public abstract class RectGO extends GO {

    public RectGO() {
        // Starts at the origin with the default minimum size of 40 by 40.
        m_Rect = new RectangleEx(0, 0, m_MinWidth, m_MinHeight);
    }

    @Override
    public Point snapToEdge(Point point) {
        return Geometry.closestPointOnRectangle(getRect(), point);
    }

    public RectangleEx getRect() {
        // Returns a clone so callers can change the copy without moving the shape; getUnsafeRect
        // hands out the live field instead.
        return (RectangleEx) m_Rect.clone();
    }
    public RectangleEx getUnsafeRect() {
        return m_Rect;
    }

    @Override
    public boolean contains(Point point) {
        return m_Rect.contains(point);
    }

    public void setRect(RectangleEx rect) {
        m_Rect = (RectangleEx) rect.clone();
        // Only right and bottom move to meet the minimum while the top-left corner stays put, so a
        // rectangle 10 wide at left 5 gets right 45.
        if (m_Rect.width() < m_MinWidth)
            m_Rect.right = m_Rect.left + m_MinWidth;
        if (m_Rect.height() < m_MinHeight)
            m_Rect.bottom = m_Rect.top + m_MinHeight;
    }

    @Override
    public RectangleEx getSnapRect() {
        return getRect();
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> properties = super.getProperties();
        properties.put(RECT, m_Rect.toString());
        properties.put(MINWIDTH, Integer.toString(m_MinWidth));
        properties.put(MINHEIGHT, Integer.toString(m_MinHeight));
        return properties;
    }

    @Override
    public void setProperty(String key, String value) {
        if (key.equals(RECT)) {
            // Unlike setRect, loading a property stores the rectangle without enforcing the
            // minimum size, and setting the minimums afterwards does not resize it.
            m_Rect = new RectangleEx(value);
        } else if (key.equals(MINWIDTH)) {
            m_MinWidth = Integer.parseInt(value);
        } else if (key.equals(MINHEIGHT)) {
            m_MinHeight = Integer.parseInt(value);
        } else {
            super.setProperty(key, value);
        }
    }

    public Dimension getMinSize() {
        return new Dimension(m_MinWidth, m_MinHeight);
    }

    protected RectangleEx m_Rect;

    protected int m_MinWidth = 40;

    protected int m_MinHeight = 40;

    protected final static int MARGIN = -5;

    protected final static String RECT = "rect";

    protected final static String MINWIDTH = "minwidth";

    protected final static String MINHEIGHT = "minheight";
}
