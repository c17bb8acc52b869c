package com.alvator.map.legend;

import java.awt.Dimension;
import java.awt.Point;

/**
 * One tick and label on the continuous legend bar.
 */
class ContinuousLegendItem {

    public ContinuousLegendItem(String label, float pos) {
        this.label = label;
        this.pos = pos;
    }
    
    public String label;            // Label text
    /**
     * Expected to lie between 0 and 1; layout multiplies it by the bar length in pixels.
     */
    public float pos;               // Relative position along the bar
    public Point tickPosition;      // Position of the "tick" within the legend
    public Point labelPosition;     // Position of the label within the legend
    public Dimension labelSize;     // Size of the label
}
