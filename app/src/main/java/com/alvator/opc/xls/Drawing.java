/*
 * A drawing part loaded from a template, whose xdr:wsDr root receives one two-cell anchor element
 * per image. For each anchor, an image relationship is added first and its id is stored in the
 * anchor. The anchor element is then built from a shared snippet filled with the anchor's map.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.Relationship;
import com.alvator.opc.util.Snippet;
import com.alvator.opc.util.XMLUtil;

import java.io.IOException;

public class Drawing extends ExtendedXMLPart
                     {
    //------------------------------------------------------------------------------

    public static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.drawing+xml";

    private static final String DRAWING = "com/alvator/opc/xls/parts/drawings/drawing.xml";

    private static final String TCA = "com/alvator/opc/xls/snippets/twocellanchor.xml";

    //------------------------------------------------------------------------------

    private static Snippet SNIPPET_TCA;

    static {
        // The snippet is loaded once for all drawings; a load failure is only printed, so the
        // class still initialises and SNIPPET_TCA stays null.
        try {
            SNIPPET_TCA = new Snippet(TCA);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------------------

    public Drawing(final String name) throws IOException {
        super(name, CONTENT_TYPE);
        setDocument(XMLUtil.loadResource(DRAWING));
        buildExtensionPoints();
    }

    //------------------------------------------------------------------------------

    public void addTwoCellAnchor(final TwoCellAnchor tca) throws IOException {
        final Relationship r = new Relationship("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", tca.imageLocation);
        // The relationship id has to be set on the anchor before getMap is called, so that the
        // snippet can refer to the image through it.
        tca.relId = addRelationship(r);
        final Element e = SNIPPET_TCA.getElement(tca.getMap());
        m_Root.addContent(e);
    }

    //------------------------------------------------------------------------------

    protected void buildExtensionPoints() throws IOException {
        m_Root = getElement(m_Document.getRootElement(), "/xdr:wsDr");
        assert m_Root != null;
    }

    //------------------------------------------------------------------------------

    private Element m_Root;
}
