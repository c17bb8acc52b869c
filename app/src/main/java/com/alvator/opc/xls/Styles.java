/*
 * Holds the workbook's styles part at /xl/styles.xml, which starts from a bundled template, and
 * turns fill, font, number format and cell format objects into their indexes by delegating to one
 * manager per section of the style sheet. Each manager is bound to its section once the template
 * has been loaded.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.util.XMLUtil;
import com.alvator.opc.xls.style.Fill;
import com.alvator.opc.xls.style.FillManager;
import com.alvator.opc.xls.style.Font;
import com.alvator.opc.xls.style.FontManager;
import com.alvator.opc.xls.style.Format;
import com.alvator.opc.xls.style.FormatManager;
import com.alvator.opc.xls.style.XF;
import com.alvator.opc.xls.style.XFManager;

import java.io.IOException;

public class Styles extends ExtendedXMLPart {

    public static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml";

    private static final String STYLES = "com/alvator/opc/xls/parts/styles.xml";

    public Styles() throws IOException {
        super("/xl/styles.xml", CONTENT_TYPE);
        // The template must be set before buildExtensionPoints, because that method finds each
        // manager's section under m_Document's root element.
        setDocument(XMLUtil.loadResource(STYLES));
        buildExtensionPoints();
    }

    public int getFillIndex(Fill f) {
        return m_FillManager.getFillIndex(f);
    }

    public int getFontIndex(Font f) {
        return m_FontManager.getFontIndex(f);
    }

    public int getXFIndex(XF xf) {
        return m_XFManager.getXFIndex(xf);
    }

    public int getFormatIndex(Format fmt) {
        return m_FormatManager.getFormatIndex(fmt);
    }

    protected void buildExtensionPoints() throws IOException {
        Element root = m_Document.getRootElement();

        m_FormatManager = new FormatManager(getElement(root, "/s:styleSheet/s:numFmts"));
        m_FillManager = new FillManager(getElement(root, "/s:styleSheet/s:fills"));
        m_FontManager = new FontManager(getElement(root, "/s:styleSheet/s:fonts"));
        // Unlike the other managers, the cell-format manager also receives this Styles object
        // along with its section.
        m_XFManager = new XFManager(this, getElement(root, "/s:styleSheet/s:cellXfs"));
    }

    private FormatManager m_FormatManager;
    private FillManager m_FillManager;
    private FontManager m_FontManager;
    private XFManager m_XFManager;
}
