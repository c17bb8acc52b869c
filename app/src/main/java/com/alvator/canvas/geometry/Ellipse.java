package com.alvator.canvas.geometry;

import java.awt.Point;
import java.awt.geom.Point2D;

/// Used to contain methods relating to ellipse geometry.<br>
/// An instance of this class maintains the bounding rectangle of a particular ellipse.
public class Ellipse {

    

    ///<summary>
    /// Constructor.
    ///</summary>
    ///<param name="boundingRect">The bounding rectangle of the ellipse.</param>
    public Ellipse(RectangleEx boundingRect) {
        m_Rect = boundingRect;
    }

    ///<summary>
    /// Calculates the point on the ellipse closest to the supplied point.
    ///</summary>
    public Point closestPointTo(Point point) {
        Point center = m_Rect.center();

        // At the centre every direction is equally near, so the top of the ellipse is chosen; this
        // also avoids dividing by a zero distance below.
        if (center.equals(point)) {
            return new Point(center.x, m_Rect.top);
        }

        // a is the vertical half-axis and b the horizontal one; a zero-width rectangle makes b
        // zero and the scaling divides by it.
        double a = m_Rect.height() / 2.0;
        double b = m_Rect.width() / 2.0;
        
        // Scale the input point horizontally so the ellipse becomes a circle of radius a around the origin
        double uX = (double) (point.x - center.x) * a / b;
        Point2D.Double unitPoint = new Point2D.Double(uX, point.y - center.y);

        // h scales the vector to length a, placing it on the circle; x is then scaled back by b/a.
        // Example: 100x50 box, point 20 right of centre: cX = 10, h = 2.5, result 50 right of
        // centre.
        double h = a / unitPoint.distance(0, 0);
        int cX = center.x + (int)(h * unitPoint.x * b / a);
        int cY = center.y + (int)(h * unitPoint.y);

        return new Point(cX, cY);
    }

    // --------------------
    // private members
    // --------------------

    private RectangleEx m_Rect;
}
