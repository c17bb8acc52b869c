package com.alvator.canvas.corego;

import com.alvator.canvas.geometry.Geometry;
import com.alvator.canvas.geometry.RectangleEx;

import java.awt.Point;

/**
 * A connection point on another connector, stored as a segment index and a fraction of the
 * distance along it.
 */
public class MovingConnection extends Connection {
    int m_Segment = 0;
    int m_NoPoints = 2;        
    Point m_Point;  
    double m_LenRatio = 0.5;
    boolean m_PointNotInitialized; // Set when the connector had no points yet

    public MovingConnection(ConnectorGO to) {
        super(to);
    }

    public Point getPoint() {
        Point[] points = ((ConnectorGO) m_GO).getPoints();

        // With no points the last set point is returned unchanged.
        if (points == null)
            return (Point) m_Point.clone();

        // When the other connector gains or loses points, the stored point is resnapped before
        // use.
        if ((m_NoPoints != points.length) || (m_PointNotInitialized)) {
            setPoint(snapToEdge(m_Point));
        }
        // The rectangle spans the segment's endpoints; scaling both axes by one ratio stays on the
        // segment only if RectangleEx keeps their direction.
        RectangleEx r = new RectangleEx(points[m_Segment], points[m_Segment + 1]);

        int x = (int) (r.left + (double) r.width() * m_LenRatio);
        int y = (int) (r.top + (double) r.height() * m_LenRatio);

        m_Point = new Point(x, y);

        return new Point(x, y);
    }

    public void setPoint(Point aPoint) {
        m_Point = (Point)aPoint.clone();
        Point[] points = ((ConnectorGO) m_GO).getPoints();
        if (points == null) {
            m_PointNotInitialized = true;
            return;
        }        
        int segment = 0;
        double distance = Double.MAX_VALUE;
        // Find the segment that is closest to this point
        for(int i = 0; i < points.length - 1; i++) {
            double d = Geometry.distanceToLineInclusive(points[i], points[i + 1], aPoint);
            if (d < distance) {
                segment = i;
                distance = d;
            }
        }
        
        // Now find the proportion the point is along this segment
        double len = Geometry.distanceBetweenPoints(points[segment], points[segment + 1]);
        double percent = Geometry.distanceBetweenPoints(points[segment], aPoint);
        // A zero-length segment gives a ratio of zero.
        m_LenRatio = (len == 0) ? 0 : percent / len;
        m_Segment = segment;
        m_NoPoints = points.length;
    }

    public Point snapToEdge(Point aPoint) {
        Point[] points = ((ConnectorGO) m_GO).getPoints();
        int segment = 0;
        double distance = Double.MAX_VALUE;

        // Find the segment that is closest to this point
        for (int i = 0; i < points.length - 1; i++) {
            double d = Geometry.distanceToLineInclusive(points[i], points[i + 1], aPoint);
            if (d < distance) {
                segment = i;
                distance = d;
            }
        }

        // Now snap to the corresponding segment
        return Geometry.closestPointOnLineInclusive(points[segment], points[segment + 1], aPoint);
    }
}
