package com.alvator.map.coloring;

import com.alvator.map.FillData;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * A lookup algorithm.
 * Lookups defined in xml:
 * <map id="DEU" type="lookup" algorithm="Low=blue|Medium=yellow|High=red" field="Key"/>
 * Entries without a colour are ignored.
 * STRICT:  If no data for a shape, it is not colored.
 */
public class LookupColoringAlgorithm implements IColoringAlgorithm {

    @Override // IColoringAlgorithm
    public void setConfig(String config) {
        // Build map of item names to actual colours
        String[] items = config.split(SPLIT_REGEXP);
        for (String item : items) {
            // Find '=' separator, skip items without one
            int idx = item.indexOf('=');
            if (idx < 0) {
                continue;
            }

            // Split name, and lookup colour
            String name = item.substring(0, idx).trim();
            String color = item.substring(idx + 1).trim();
            if (name.length() > 0 && color.length() > 0) {
                // A repeated name keeps the last colour given.
                m_Map.put(name, StandardColor.lookup(color));
            }
        }
        if (m_Map.isEmpty()) {
            throw new IllegalArgumentException("No colours defined: " + config);
        }
    }

    @Override // IColoringAlgorithm
    public void setData(FillData data) {
        // Fill map by looking up item value
        for (FillData.Item item : data.getItems()) {
            // Keys are strings, so a numeric item value never matches and stays uncoloured.
            Color color = m_Map.get(item.value);     // may be null
            item.color = color;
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

    // Internal data: string to colour map
    private final Map<Object, Color> m_Map = new HashMap<Object, Color>();

}
