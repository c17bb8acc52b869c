/*
 * Caches one PDFFontMeasurer for each name, size, bold and italic combination within a factory
 * instance, creating it on first request.
 */
package com.alvator.report2.engine;

import com.alvator.graphics.font.Font;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.graphics.font.IFontMeasurerFactory;

import java.util.HashMap;

public class PDFFontMeasurerFactory implements IFontMeasurerFactory {
    public IFontMeasurer getInstance(Font font) {
        String key = key(font);
        IFontMeasurer result = m_Cache.get(key);
        if (result == null) {
            result = new PDFFontMeasurer(font);
            m_Cache.put(key, result);
        }
        return result;
    }

    private String key(Font font) {
        // Example key: "Serif|240|true|false".
        return font.getName() + "|" +
            font.getSize() + "|" +
            font.isBold() + "|" +
            font.isItalic();
    }

    private HashMap<String, IFontMeasurer> m_Cache =
        new HashMap<String, IFontMeasurer>();
}
