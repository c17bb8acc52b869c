package com.alvator.canvas.geometry;

import java.awt.Point;

/// Used to contain methods relating to line geometry.<br>
/// An instance of this class maintains the defining properties of a particular line.
public class Line {

    public static final int ANGLE = 0;
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;

    ///<summary>
    /// Constructor.
    ///</summary>
    ///<param name="point1">The first end point of the line</param>.
    ///<param name="point2">The second end point of the line</param>.
    public Line(Point point1, Point point2) {

        m_StartPoint = point1;
        m_EndPoint = point2;

        // Vertical lines store x in m_C and horizontal lines store y; only angled lines use y =
        // gradient * x + m_C.
        if (point1.x == point2.x) {
            m_Slope = VERTICAL;
            m_C = point1.x;
        } else if (point1.y == point2.y) {
            m_Slope = HORIZONTAL;
            m_C = point1.y;
        } else {
            // Example: (0,0) to (2,4) gives gradient 2 and m_C 0.
            m_Gradient = ((double)(point1.y - point2.y)) / (point1.x - point2.x);
            m_C = point1.y - m_Gradient * point1.x;
        }

    }

    ///<summary>
    /// Calculates the point on this infinite line that is closest to the supplied point.
    ///</summary>
    public Point closestPointTo(Point point) {

        if (m_Slope == VERTICAL) {
            return new Point((int)m_C, point.y);

        } else if (m_Slope == HORIZONTAL) {
            return new Point(point.x, (int)m_C);

        } else {

            // Calculate the perpendicular gradient (-1 / gradient): its magnitude is the
            // reciprocal of the line's gradient and its sign is the opposite one.
            double closestGradient = m_Gradient;

            double c = m_C;
            // The angle from the vertical gives the reciprocal of the gradient's magnitude; the
            // sign is set opposite. Example: gradient 2 gives perpendicular -0.5.
            double invRotationFun = (Math.PI / 2) - (Math.atan(Math.abs(closestGradient)));
            double rotatedGradient = Math.tan (invRotationFun);
            double perpGradient = (closestGradient < 0) ? rotatedGradient : -rotatedGradient;

            double cperp = point.y - (perpGradient * point.x);

            // Solves gradient*x + c = perp*x + cperp for the crossing point; results are truncated
            // toward zero to ints.
            double xIntersection = (cperp - c) / (closestGradient - perpGradient);
            return new Point((int)xIntersection, (int)(closestGradient * xIntersection + c));

        }
    }

    ///<summary>
    /// Calculates the point on this finite line that is closest to the supplied point.
    ///</summary>
    public Point closestPointToInclusive(Point point) {

        Point closestPoint = closestPointTo(point);
        if (pointOnLineInclusive(closestPoint)) {
            return closestPoint;
        }

        // Compares distances from the projected point, not from the query point, to choose which
        // end to return; ties return the start.
        return
            (Geometry.distanceBetweenPoints(m_StartPoint, closestPoint) <=
            Geometry.distanceBetweenPoints(m_EndPoint, closestPoint)) ? m_StartPoint : m_EndPoint;

    }

    ///<summary>
    /// Calculates the distance from this infinite line to the specified point.
    ///</summary>
    public double distanceToPoint(Point point) {
        if (m_Slope == VERTICAL) {
            return Math.abs((double)point.x - m_C);
        } else if (m_Slope == HORIZONTAL) {
            return Math.abs((double)point.y - m_C);
        } else {
            // Standard distance from a point to the line gx - y + c = 0.
            return Math.abs((m_Gradient * point.x - point.y + m_C) / (Math.sqrt(Math.pow(m_Gradient, 2) + 1)));
        }
    }

    ///<summary>
    /// Calculates the distance from this line segment to the specified point.
    ///</summary>
    public double distanceToPointInclusive(Point point) {
        // If the projection falls within the segment the perpendicular distance applies; otherwise
        // the distance to the nearer end point.
        if (pointOnLineInclusive(closestPointTo(point))) {
            return distanceToPoint(point);
        }
        return Math.min(Geometry.distanceBetweenPoints(m_StartPoint, point), Geometry.distanceBetweenPoints(m_EndPoint, point));
    }

    ///<summary>
    /// The slope of this line - either VERTICAL, HORIZONTAL or ANGLE.
    ///</summary>
    public int slope() {
        return m_Slope;
    }

    /**
     * The gradient of this line.  0 is returned for vertical or horizontal lines.
     *
     * @return          The gradient of the line.
     */
    public double gradient() {
        return m_Gradient;
    }

    ///<summary>
    /// Test to see whether the specified point lies within the bounds of the line segment maintained by this instance.
    ///</summary>
    private boolean pointOnLineInclusive(Point point) {

        int minX = Math.min(m_StartPoint.x, m_EndPoint.x);
        int maxX = Math.max(m_StartPoint.x, m_EndPoint.x);
        int minY = Math.min(m_StartPoint.y, m_EndPoint.y);
        int maxY = Math.max(m_StartPoint.y, m_EndPoint.y);

        // Vertical and horizontal tests check just one axis, since the other coordinate lies on
        // the line by construction.
        if (m_Slope == VERTICAL) {
            return (minY <= point.y) && (maxY >= point.y);
        } else if (m_Slope == HORIZONTAL) {
            return (minX <= point.x) && (maxX >= point.x);
        } else {
            // Angled lines need both ranges, because projections truncated to ints can sit just
            // outside the exact segment.
            return (minY <= point.y) && (maxY >= point.y) &&
                    (minX <= point.x) && (maxX >= point.x);
        }

    }

    // --------------------
    // private members
    // --------------------

    private int m_Slope = ANGLE;

    private double m_C;

    private double m_Gradient;

    private Point m_StartPoint, m_EndPoint;

}
