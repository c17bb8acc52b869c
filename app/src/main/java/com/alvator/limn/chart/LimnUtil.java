/*
 * Finds the point a distance d beyond p2 on the line from p1 through p2, using x and y only. For
 * example, from (0,0) to (3,4) with d 5 gives (6,8). Coincident points give a NaN factor, which
 * the int cast turns into (0, 0).
 */
package com.alvator.limn.chart;

import com.alvator.limn.Point3d;

import java.awt.Point;

public class LimnUtil {

    public static Point extend(Point3d p1, Point3d p2, double d) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double f = d / Math.sqrt(dx * dx + dy * dy);
        return new Point((int) (p2.x + f * dx), (int) (p2.y + f * dy));
    }

    public static Point extend(double x1, double y1, double x2, double y2, double d) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double f = d / Math.sqrt(dx * dx + dy * dy);
        return new Point((int) (x2 + f * dx), (int) (y2 + f * dy));
    }
}
