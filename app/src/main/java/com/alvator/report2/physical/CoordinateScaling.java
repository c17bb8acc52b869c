/*
 * Converts a twip value to points, enlarges it by a fixed 1.1 factor and truncates it to an int.
 */
package com.alvator.report2.physical;

import com.alvator.report2.util.MetricConvertor;

public class CoordinateScaling {

    private static float scaleFactor = 1.1f;

    public static int scale(int twips) {
        return (int) (MetricConvertor.twipToPoint(twips) * scaleFactor);
    }

}
