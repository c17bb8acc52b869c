/*
 * Keeps a deduplicated list of fonts mirrored into a fonts element, where a font's list position
 * is its id. The default Arial 10 font is added at construction, so it always takes index 0.
 */
package com.alvator.opc.xls.style;

import com.alvator.jdom.Element;

import java.util.ArrayList;
import java.util.List;

public class FontManager
{
    public static final Font DEFAULT_FONT = new Font("Arial", 10);

    public FontManager(Element fonts)
    {
        m_Fonts = fonts;
        addFont(DEFAULT_FONT);
    }

    public int getFontIndex(Font font)
    {
        // Lookup uses Font.equals, so an equal font built separately gets the existing index
        // instead of a new entry.
        int idx = m_FontList.indexOf(font);
        if (idx < 0) {
            idx = m_FontList.size();
            addFont(font);
        }
        return idx;
    }

    private void addFont(Font font)
    {
        m_FontList.add(font);
        m_Fonts.addContent(font.getElement());
        m_Fonts.setAttribute("count", String.valueOf(m_FontList.size()));
    }

    private final Element m_Fonts;
    private final List<Font> m_FontList = new ArrayList<Font>();
}
