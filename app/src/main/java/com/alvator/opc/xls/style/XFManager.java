/*
 * Keeps a deduplicated list of XFs mirrored into a cellXfs element, where a list position is the
 * xf id. Adding an XF builds its element at once, which looks up its font, format and fill ids
 * through the shared Styles; DEFAULT_XF is added first and takes index 0.
 */
package com.alvator.opc.xls.style;

import com.alvator.jdom.Element;
import com.alvator.opc.xls.Styles;

import java.util.ArrayList;
import java.util.List;

public class XFManager
{
    public static final XF DEFAULT_XF = new XF();

    public XFManager(Styles styles, Element cellXfs)
    {
        m_Styles = styles;
        m_CellXfs = cellXfs;
        addXF(DEFAULT_XF);
    }

    public int getXFIndex(XF xf)
    {
        // Because the element is written when the XF is first added, an XF changed afterwards no
        // longer matches its element, so all parts should be set before this call.
        int idx = m_XFList.indexOf(xf);
        if (idx < 0) {
            idx = m_XFList.size();
            addXF(xf);
        }
        return idx;
    }

    private void addXF(XF xf)
    {
        m_XFList.add(xf);
        m_CellXfs.addContent(xf.getElement(m_Styles));
        m_CellXfs.setAttribute("count", String.valueOf(m_XFList.size()));
    }

    private final Styles m_Styles;
    private final Element m_CellXfs;
    private final List<XF> m_XFList = new ArrayList<XF>();
}
