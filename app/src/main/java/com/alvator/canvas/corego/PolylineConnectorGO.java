/*
 * Models a connector drawn as a polyline whose end vertices come from the start and stop objects'
 * current points, while the stored array supplies the inner vertices. snapToEdge works on the copy
 * built by getPoints, finds the segment nearest the input point and clamps the point onto that
 * segment.
 */
package com.alvator.canvas.corego;

import com.alvator.canvas.geometry.Geometry;

import java.awt.Point;

@SuppressWarnings("serial")
public class PolylineConnectorGO extends ConnectorGO {

    @Override
    public String getTypeName() {
        return "PolylineConnectorGO";
    }

    @Override
    public Point snapToEdge(Point point) {

        double distance;
        double minDistance = Double.MAX_VALUE;
        int pointOfMinDistance = 0;

        Point[] points = getPoints();
        // Ties keep the earlier segment, because only a strictly smaller distance replaces the
        // minimum.
        for (int i = 0; i < points.length - 1; i++) {
            if ((distance = Geometry.distanceToLineInclusive(points[i], points[i + 1], point)) < minDistance) {
                minDistance = distance;
                pointOfMinDistance = i;
            }
        }

        return Geometry.closestPointOnLineInclusive(
                points[pointOfMinDistance],
                points[pointOfMinDistance + 1],
                point);
    }

    @Override
    protected Point[] getPoints() {

        if (m_Start == null) {
            return null;
        }

        Point[] points = new Point[m_Points.length];
        points[0] = m_Start.getPoint();
        points[m_Points.length - 1] = m_Stop.getPoint();
        for (int i = 1; i < m_Points.length - 1; i++) {
            // Inner vertices are cloned so that editing the result leaves the stored points alone;
            // slots 0 and last are refreshed from the endpoints instead.
            points[i] = (Point) m_Points[i].clone();
        }

        return points;

    }

    public Point[] getUnsafePoints() {
        // Writes the endpoint positions into the stored array and returns that array itself, so
        // changes made through it move the connector.
        m_Points[0] = m_Start.getPoint();
        m_Points[m_Points.length - 1] = m_Stop.getPoint();
        return m_Points;
    }

    public void setUnsafePoints(Point[] Points) {
        this.m_Points = Points;
    }

}
