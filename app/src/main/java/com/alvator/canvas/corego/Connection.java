/*
 * Anchors a connector end to a GO by storing its position as fractions of the GO's snap rectangle,
 * so the point follows the GO when it moves or resizes.
 */
package com.alvator.canvas.corego;

import com.alvator.canvas.geometry.RectangleEx;
import com.alvator.ensemble.canvas.JoinGO;

import java.awt.Point;

public class Connection {
    protected GO m_GO;
    protected double m_XRatio;
    protected double m_YRatio;

    public Connection(GO to) {
        m_GO = to;
    }

    public GO getGO() {
        return m_GO;
    }

    /**
     * Example: a rectangle with left 100 and width 50 and a point at x 125 give a ratio of 0.5; if
     * the rectangle becomes left 200 and width 100, getPoint returns x 250.
     */
    public void setPoint(Point aPoint) {
        RectangleEx r = m_GO.getSnapRect();
        
        m_XRatio = (double) (aPoint.x - r.left) / (double) r.width();
        m_YRatio = (double) (aPoint.y - r.top) / (double) r.height();
        if (m_GO instanceof JoinGO) {
            System.out.println("Connection setPoint(" + aPoint + ") " + m_GO.getSnapRect() + " xr=" + m_XRatio + " yr=" + m_YRatio);
        }
    }

    public Point snapToEdge(Point aPoint) {
        return m_GO.snapToEdge(aPoint);
    }

    public Point getPoint() {
        RectangleEx r = m_GO.getSnapRect();

        // The int casts truncate instead of rounding.
        int x = (int) (r.left + (double) r.width() * m_XRatio);
        int y = (int) (r.top + (double) r.height() * m_YRatio);

        return new Point(x, y);
    }

    public String toString() {
        return "Connection(" + m_GO + ",xr=" + m_XRatio + ",yr=" + m_YRatio + " gives " + getPoint().toString();
    }
}
