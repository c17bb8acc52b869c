package com.alvator.map.coloring;

import com.alvator.map.FillData;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Algorithm that assigns distinct colours to each item.
 * It decides the order by sorting the values and then assigns the colours one by one,
 * cycling through the list when there are more values than colours.
 */
public class ArrayColoringAlgorithm implements IColoringAlgorithm {

    /**
     * Colours are appended, so calling this twice extends the existing palette.
     */
    @Override // IColoringAlgorithm
    public void setConfig(String config) {
        // Build list of standard colours in list
        String[] items = config.split(SPLIT_REGEXP);
        for (String item : items) {
            Color color = StandardColor.lookup(item.trim());
            m_Colors.add(color);
        }
        if (m_Colors.isEmpty()) {
            throw new IllegalArgumentException("No colours defined");
        }
    }

    @Override // IColoringAlgorithm
    public void setData(FillData data) {
        // Build sorted set of values to colour
        Set<Object> values = new TreeSet<Object>();
        values.addAll(data.getValueSet());
        Iterator<Object> iter = values.iterator();

        // Assign each in turn
        Map<Object, Color> colorMap = new HashMap<Object, Color>();
        int index = 0;
        int numColors = m_Colors.size();
        while (iter.hasNext()) {
            Object val = iter.next();
            // Cycles the palette: with 3 colours, the fourth sorted value reuses colour 0.
            colorMap.put(val, m_Colors.get(index % numColors));
            index++;
        }

        // Set on individual items
        for (FillData.Item item : data.getItems()) {
            // Items whose value is null get a null colour, since the sorted set cannot hold null.
            item.color = colorMap.get(item.value);
        }
    }

    @Override // IColoringAlgorithm
    public boolean supportsContinuousRange() {
        return false;
    }

    @Override // IColoringAlgorithm
    public void fillContinuousRange(Graphics2D g, Rectangle bounds, boolean vertical, boolean forward) {
        throw new UnsupportedOperationException("fillContinuousRange");
    }

    // Internal data
    private final List<Color> m_Colors = new ArrayList<Color>();

}
