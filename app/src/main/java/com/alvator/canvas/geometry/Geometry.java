package com.alvator.canvas.geometry;

import java.awt.Dimension;
import java.awt.Point;

/// Contains static geometry-related methods.
public class Geometry {

    /**
     * Returns a point on the line between start and end which is offset a certain number
     * of pixels from the start point
     *
     * @param start         Start point of line
     * @param end           End point of line
     * @param offsetPixels  How far offset from the start of the line.
     * @return              Offset point on the line.
     */
    public static Point offsetStart(Point start, Point end, int offsetPixels) {
        // A zero-length line makes length zero, so the division yields NaN or infinity before the
        // int cast.
        Dimension delta = new Dimension(end.x - start.x, end.y - start.y);
        double length = (Math.sqrt(delta.width * delta.width + delta.height * delta.height));
        return
            new Point(
                (int)(start.x + delta.width * offsetPixels / length),
                (int)(start.y + delta.height * offsetPixels / length)
            );
    }

    /**
     * Returns a point on the line between start and end which is offset a certain number
     * of pixels from the end of the line.
     *
     * @param start             Start of the line
     * @param end               End of the line
     * @param offsetPixels      How far from the end to offset.
     * @return                  Point on the line offset offsetPixels from the end.
     */
    public static Point offsetStop(Point start, Point end, int offsetPixels) {
        Dimension delta = new Dimension(end.x - start.x, end.y - start.y);
        double length = (Math.sqrt(delta.width * delta.width + delta.height * delta.height));
        return
            new Point(
                (int)(end.x - delta.width * offsetPixels / length),
                (int)(end.y - delta.height * offsetPixels / length)
            );
    }

    /**
     * Returns the closest point on the inclusive line segment between the supplied start and end points.
     *
     * @param start         Start of the line segment.
     * @param end           End of the line segment.
     * @param point         The point that is snapped to the line.
     * @return              The closest point on the line segment.
     */
    public static Point closestPointOnLineInclusive(Point start, Point end, Point point) {

        // Projects onto the infinite line, then falls back to the nearer end point when the
        // projection lies outside the segment's bounding box.
        Point closestPoint = closestPointOnLine(start, end, point);
        int minX = (start.x <= end.x) ? start.x : end.x;
        int maxX = (start.x >= end.x) ? start.x : end.x;
        int minY = (start.y <= end.y) ? start.y : end.y;
        int maxY = (start.y >= end.y) ? start.y : end.y;

        if ((closestPoint.x < minX) || (closestPoint.x > maxX) ||
            (closestPoint.y < minY) || (closestPoint.y > maxY)
        ) {
            // Ties choose the start point.
            return (distanceBetweenPoints(start, point) <= distanceBetweenPoints(end, point)) ? start : end;
        }

        return closestPoint;

    }

    /**
     * Returns the closest point on the infinite line through the supplied start and end points.
     *
     * @param start         Start of the line segment.
     * @param end           End of the line segment.
     * @param point         The point that is snapped to the line.
     * @return              The closest point on the line.
     */
    public static Point closestPointOnLine(Point start, Point end, Point point) {
        return new Line(start, end).closestPointTo(point);
    }

    /**
     * Calculates the point on the ellipse defined by the given rectangle which is closest to the supplied point.
     *
     * @param boundingRect  The surrounding rectangle of the ellipse
     * @param point         The point to snap to the ellipse
     * @return              The point on the ellipse closest to the supplied point
     */
    public static Point closestPointOnEllipse(RectangleEx boundingRect, Point point) {
        return new Ellipse(boundingRect).closestPointTo(point);
    }

    /**
     * Calculates the point on the rectangle edge that is closest to the supplied point.
     *
     * @param rect      The rectangle on which to find the closest point
     * @param point     The point
     * @return          The closest point on the rectangle edge to the supplied point.
     */
    public static Point closestPointOnRectangle(RectangleEx rect, Point point) {

        // Four cases: the exact centre, inside the rectangle, outside but within the horizontal
        // span, and everything else.
        Point pointOnRectangle = new Point(0, 0);

        // At the centre all edges may be equally near, so the top middle is returned.
        if (rect.center().equals(point)) {
            return new Point(rect.center().x, rect.top);
        } else if (rect.contains(point)) {
            // Inside, the point itself is reused and moved to the nearest edge; the caller's Point
            // object is changed and returned.
            pointOnRectangle = point;
            // Picks the nearer horizontal side first, then compares that gap with the nearer
            // vertical gap; on ties the top or bottom edge wins.
            if ((point.x - rect.left) >= (rect.right - point.x)) {
                int larger = (rect.right - point.x);
                if ((point.y - rect.top) >= (rect.bottom - point.y)) {
                    if (larger >= (rect.bottom - point.y)) {
                        pointOnRectangle.y = rect.bottom;
                    } else {
                        pointOnRectangle.x = rect.right;
                    }
                } else {
                    if (larger >= (point.y - rect.top)) {
                        pointOnRectangle.y = rect.top;
                    } else {
                        pointOnRectangle.x = rect.right;
                    }
                }
            } else {
                int larger = (point.x - rect.left);
                if ((point.y - rect.top) >= (rect.bottom - point.y)) {
                    if (larger >= (rect.bottom - point.y)) {
                        pointOnRectangle.y = rect.bottom;
                    } else {
                        pointOnRectangle.x = rect.left;
                    }
                } else {
                    if (larger >= (point.y - rect.top)) {
                        pointOnRectangle.y = rect.top;
                    } else {
                        pointOnRectangle.x = rect.left;
                    }
                }
            }
        } else if ((point.x > rect.left) && (point.x < rect.right)) {
            pointOnRectangle.x = point.x;
            if (point.y <= rect.center().y) {
                pointOnRectangle.y = rect.top;
            } else {
                pointOnRectangle.y = rect.bottom;
            }
        } else {
            // Left or right of the rectangle: x clamps to that side and y is clamped into the top
            // to bottom range.
            if (point.x <= rect.left) {
                pointOnRectangle.x = rect.left;
            } else {
                pointOnRectangle.x = rect.right;
            }
            if (point.y <= rect.top) {
                pointOnRectangle.y = rect.top;
            } else if (point.y >= rect.bottom) {
                pointOnRectangle.y = rect.bottom;
            } else {
                pointOnRectangle.y = point.y;
            }
        }

        return pointOnRectangle;

    }

    /**
     * Calculates the distance between the supplied point and the infinite line defined by the start and end points
     *
     * @param start         The start of the line segment
     * @param end           The end of the line segment
     * @param point         The point
     * @return              The distance
     */
    public static double distanceToLine(Point start, Point end, Point point) {
        return new Line(start, end).distanceToPoint(point);
    }

    /**
     * Calculates the distance between the supplied point and the line segment between the supplied start and end points
     *
     * @param start         The start of the line segment
     * @param end           The end of the line segment
     * @param point         The point
     * @return              The distance
     */
    public static double distanceToLineInclusive(Point start, Point end, Point point) {
        return new Line(start, end).distanceToPointInclusive(point);
    }

    /**
     * Calculates the distance between two points
     *
     * @param p1        First point
     * @param p2        Second point
     * @return          The distance
     */
    public static double distanceBetweenPoints(Point p1, Point p2) {
        // Integer products can overflow for coordinates beyond about 46,000 apart.
        int dX = p1.x - p2.x;
        int dY = p1.y - p2.y;
        return Math.sqrt(dX * dX + dY * dY);
    }


}
