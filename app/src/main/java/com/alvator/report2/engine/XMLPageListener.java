/*
 * Turns rendered pages into an XML document. A report element holds a sequence element for each
 * page sequence. Each header, body part and footer becomes an element named from its caption,
 * holding one child element per non-empty text, ordered by position. The tree is built in memory
 * from startReport through addPage. In endReport it is written to the result's stream, either
 * formatted or streamed through an XSLT transform.
 */
package com.alvator.report2.engine;

import com.alvator.arch.StringUtil;
import com.alvator.data2.output.XMLTransformer;
import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.Verifier;
import com.alvator.jdom.output.Format;
import com.alvator.jdom.output.SAXOutputter;
import com.alvator.jdom.output.XMLOutputter;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.Column;
import com.alvator.report2.logical.model.Columns;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.logical.model.Text;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.Field;
import com.alvator.report2.raw.model.RawElement;
import com.alvator.report2.raw.model.RawElementHolder;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.RenderDetails;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.ContentHandler;

public class XMLPageListener implements PageListener
{
    public XMLPageListener(Result result)
    {
        m_Result = result;
    }

    public void startReport(PageSource pageSource) throws RenderException
    {
        RenderDetails rd = pageSource.getRenderDetails();
        if (rd != null) {
            // With no render details, output is unpaged and untransformed.
            m_IsPaged = rd.isSet("Paged");

            // The XSLT value is used only when XSLTEnabled is set; otherwise it stays null and
            // plain output is written.
            m_XSLT = rd.isSet("XSLTEnabled") ? rd
                    .getParameterValue("XSLT") : null;
        }
        // The root is created here, so startReport must come before startPageSequence and addPage.
        m_Root = new Element("report");
    }

    public void startPageSequence(PageSequence sequence) throws RenderException
    {
        m_Sequence = new Element("sequence");
        m_Root.addContent(m_Sequence);
    }

    public void addPage(Page page) throws RenderException
    {
        // Unpaged, the content of all pages goes straight into the sequence element with no page
        // boundaries. Paged, each page gets its own page element.
        Element parent = m_Sequence;

        if (m_IsPaged) {
            parent = new Element("page");
        }

        PageHeader pageHeader = page.getPageHeader();
        if (pageHeader != null) {
            outputElements(pageHeader, parent);
        }

        // Body parts are written after the header and before the footer, in iterator order.
        for (Iterator i = page.getBody().getBodyPartIterator(); i.hasNext();) {
            LogicalElementHolder m = (LogicalElementHolder) i.next();
            outputElements(m, parent);
        }

        PageFooter pageFooter = page.getPageFooter();
        if (pageFooter != null) {
            outputElements(pageFooter, parent);
        }

        // The page element is attached only after it is filled.
        if (m_IsPaged) {
            m_Sequence.addContent(parent);
        }
    }

    public void endPageSequence(PageSequence sequence) throws RenderException
    {
        // addPage needs a started sequence; after this it fails until the next startPageSequence.
        m_Sequence = null;
    }

    public void endReport(PageSource pageSource) throws RenderException
    {
        String encoding = "UTF-8";
        boolean isIndented = true;

        RenderDetails rd = pageSource.getRenderDetails();
        if (rd != null) {
            encoding = rd.getParameterValue("Encoding", encoding);
            // When render details exist but Indented is not set, output is compact. With no render
            // details at all, it is pretty-printed.
            isIndented = rd.isSet("Indented");
        }

        Document doc = new Document(m_Root);
        // On the XSLT path, the document is fed as SAX events into the transformer writing to the
        // result stream. The Encoding and Indented settings are not applied there.
        if (StringUtil.notEmpty(m_XSLT)) {
            try {
                OutputStream os = m_Result.getOutputStream();
                ContentHandler contentHandler = new XMLTransformer(m_XSLT, os).getContentHandler();
                SAXOutputter saxOutputter = new SAXOutputter(contentHandler);
                saxOutputter.output(doc);
            } catch (Exception e) {
                throw new RenderException("Error writing xml through xslt: " + e, e);
            }
        } else {
            Format f = null;

            try {
                OutputStream os = m_Result.getOutputStream();

                if (!isIndented) {
                    f = Format.getCompactFormat();
                } else {
                    f = Format.getPrettyFormat();
                }

                f.setEncoding(encoding);

                XMLOutputter outputter = new XMLOutputter(f);
                try {
                    outputter.output(doc, os);
                } finally {
                    // Closes the result stream even when writing fails.
                    os.close();
                }
            } catch (IOException e) {
                throw new RenderException("Error writing xml: " + e, e);
            }
        }

        // Dropping the result makes this listener single-use; a second endReport would have no
        // stream to write to.
        m_Result = null;
        m_Root = null;
        m_Sequence = null;
    }

    /**
     * A Columns holder becomes a columns element with one column element per column, recursing
     * into each column's body parts. Any other holder becomes one element holding its texts.
     */
    protected void outputElements(LogicalElementHolder lh, Element parent)
    {
        if (lh instanceof Columns) {
            Element columnsElement = new Element("columns");
            parent.addContent(columnsElement);
            for (Iterator<Column> i = ((Columns) lh).getColumnList().iterator(); i.hasNext();) {
                Column column = i.next();
                Element columnElement = new Element("column");
                columnsElement.addContent(columnElement);
                for (Iterator<BodyPart> j = column.getBodyPartList().iterator(); j.hasNext();) {
                    BodyPart bodyPart = j.next();
                    outputElements(bodyPart, columnElement);
                }
            }
        } else {
            // Requires the holder's raw element to be a RawElementHolder. An empty caption falls
            // back to the holder's own tag name.
            String tagName = ((RawElementHolder) lh.getRaw()).getCaption();
            if (StringUtil.isEmpty(tagName)) {
                tagName = lh.getTagName();
            }

            tagName = tagName.replace(' ', '_');

            // An invalid XML name gets a leading underscore; if still invalid, the tag name is used.
            if (Verifier.checkElementName(tagName) != null) {
                // For example, the caption "1 Total" becomes "1_Total", which cannot start an XML
                // name. With the underscore added it becomes "_1_Total", which is accepted.
                tagName = "_" + tagName;

                if (Verifier.checkElementName(tagName) != null) {
                    tagName = lh.getTagName();
                }
            }

            Element e = new Element(tagName);
            parent.addContent(e);
            parent = e;

            List<LogicalElement> list = new ArrayList<LogicalElement>();
            // Flattens texts from all nested holders into one list, setting ids as it goes.
            this.addToList(list, lh.getLogicalElementIterator(), null);

            // Sorting by top and then left gives visual reading order whatever the tree order was.
            // Collections.sort is stable, so texts at the same position keep their collected
            // order.
            Collections.sort(list, new YOrdering());

            for (Iterator<LogicalElement> it = list.iterator(); it.hasNext();) {
                // The cast holds because addToList adds only Text elements.
                Text text = (Text) it.next();

                String id = text.getId();
                // If the id from addToList is empty, a Field whose control source type is "Field"
                // supplies the bound field name.
                if (StringUtil.isEmpty(id) && text.getRaw() instanceof Field) {
                    ControlSource cs = ((Field) text.getRaw()).getControlSource();
                    if ("Field".equals(cs.getType())) {
                        id = cs.getField();
                    }
                }

                if (StringUtil.isEmpty(id)) {
                    id = "unknown";
                }

                // Applies the same name repair as for tags, with "invalidName" as the final
                // fallback.
                id = id.replace(' ', '_');

                if (Verifier.checkElementName(id) != null) {
                    id = "_" + id;

                    if (Verifier.checkElementName(id) != null) {
                        id = "invalidName";
                    }
                }

                e = new Element(id);
                e.addContent(text.getText());
                parent.addContent(e);
            }
        }
    }

    /**
     * Walks the elements depth-first. raw carries the nearest enclosing holder's raw element down;
     * a holder whose raw is null inherits it. Because raw is reassigned inside the loop, texts
     * that follow a nested holder at the same level also take that holder's raw.
     */
    private void addToList(List<LogicalElement> list, Iterator<LogicalElement> iterator,
            RawModelElement raw)
    {
        while (iterator.hasNext()) {
            LogicalElement lm = iterator.next();
            if (lm instanceof ILogicalElementHolder) {
                RawModelElement lbRaw = lm.getRaw();
                if (lbRaw != null) {
                    raw = lbRaw;
                }
                addToList(list, ((ILogicalElementHolder) lm).getLogicalElementIterator(), raw);
            } else if (lm instanceof Text) {
                if (raw != null) {
                    if (raw instanceof RawElement) {
                        // A RawElement gives its name; any other raw gives its tag name. Texts
                        // with no raw at all get "NoId".
                        lm.setId(((RawElement) raw).getName());
                    } else {
                        lm.setId(raw.getTagName());
                    }
                } else {
                    lm.setId("NoId");
                }

                // Empty texts still get an id but are left out of the output.
                if (StringUtil.notEmpty(((Text) lm).getText())) {
                    list.add(lm);
                }
            }
        }
    }

    /**
     * Orders by top, then left. For example (top 10, left 50) comes before (top 10, left 80),
     * which comes before (top 20, left 0).
     */
    private static class YOrdering implements Comparator<LogicalElement>
    {
        public int compare(LogicalElement a, LogicalElement b)
        {
            int ayi = a.getTop();
            int byi = b.getTop();
            if (ayi < byi) {
                return -1;
            } else if (ayi > byi) {
                return 1;
            }

            int axi = a.getLeft();
            int bxi = b.getLeft();

            if (axi < bxi) {
                return -1;
            } else if (axi > bxi) {
                return 1;
            }

            return 0;
        }

        public boolean equals(Object compObj)
        {
            return (compObj instanceof YOrdering);
        }
    }

    private Result m_Result;

    private Element m_Root;
    private Element m_Sequence;

    private boolean m_IsPaged;
    /**
     * Non-empty only when XSLTEnabled was set in startReport; it selects the transform path in
     * endReport.
     */
    private String m_XSLT;
}
