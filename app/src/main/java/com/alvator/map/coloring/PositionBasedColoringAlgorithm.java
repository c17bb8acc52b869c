package com.alvator.map.coloring;

import com.alvator.map.FillData;
import com.alvator.map.util.Range;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Algorithm that selects colours based on numeric range in data.
 */
public abstract class PositionBasedColoringAlgorithm implements IColoringAlgorithm {

    public abstract Color getColor(float pos);

    @Override // IColoringAlgorithm
    public void setData(FillData data) {
        // If items are numeric, simply fill from range of values
        Range range = data.getValueRange();
        if (range != null) {
            for (FillData.Item item : data.getItems()) {
                // Every item value must be a Number here, or ClassCastException is thrown.
                item.color = getColor((float)range.getPercent(((Number)item.value).doubleValue()));
            }
            return;
        }

        // Get distinct item values to avoid repetition
        Set<?> values = data.getValueSet();
        float count = values.size();
        if (count > 1.0f) {
            // Build map of values that have a colour,
            // using ordinal
            Map<Object, Color> colorMap = new HashMap<Object, Color>();
            float idx = 0.0f;
            for (Object value : values) {
                // Spreads values evenly by position in the set: 5 values get 0, 0.25, 0.5, 0.75,
                // 1. Order follows the set's iteration order.
                colorMap.put(value, getColor(idx / (count-1.0f)));
                idx += 1.0f;
            }

            // Now set colours
            for (FillData.Item item : data.getItems()) {
                item.color = colorMap.get(item.value);
            }
        } else {
            // Edge cases can only use default colour
            Color color = getColor(0);
            for (FillData.Item item : data.getItems()) {
                item.color = color;
            }
        }
    }

    @Override // IColoringAlgorithm
    public boolean supportsContinuousRange() {
        return true;
    }

}
