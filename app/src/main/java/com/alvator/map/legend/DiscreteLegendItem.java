/*
 * A legend entry that pairs a data value with its color; the view fills in the label text, size
 * and position later, and items sort by their data values.
 */
package com.alvator.map.legend;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

class DiscreteLegendItem implements Comparable<DiscreteLegendItem>{
    
    public Object data;
    public String label;
    public Color value;
    public Point labelPosition;
    public Dimension labelSize;
    
    public DiscreteLegendItem(Object data, Color value) {
        this.data = data;
        this.value = value;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public int compareTo(DiscreteLegendItem o) {
        // Null data sorts before any value; non-null data values must be mutually Comparable, or
        // the cast throws ClassCastException.
        if (this.data == null)
            return -1;
        else if (o.data == null)
            return 1;
        else
            return ((Comparable) this.data).compareTo(o.data);
    }
}
