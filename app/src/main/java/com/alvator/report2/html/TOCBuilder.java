/*
 * Collects report navigation data as an XML tree rooted at metadata, holding the report caption as
 * title, a pages list and a nested toc of entries. The tree is then written as metadata.xml or
 * rendered as HTML fragments for the index and the table of contents. Callers must add each page
 * with addPage before pushing that page's entries with pushTOC, because each entry records the
 * current page's filename. pushTOC and popTOC move a cursor element and a depth counter through
 * the toc tree so that entries nest by level.
 */
package com.alvator.report2.html;

import java.util.List;

import com.alvator.arch.StringUtil;
import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.output.Format;
import com.alvator.jdom.output.XMLOutputter;
import com.alvator.report2.logical.model.LogicalReport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TOCBuilder {
    private Element m_Root = new Element("metadata");
    private Element m_TOC;
    private Element m_Pages;
    /**
     * Cursor for the element new entries are added under; it starts at m_TOC, moves down on push
     * and moves up on pop.
     */
    private Element m_CurrentTOC;

    private HTMLPage m_CurrentPage;
    /**
     * Number of entries between m_TOC and the cursor; kept in step with m_CurrentTOC.
     */
    private int m_Depth;
    private HTMLGenerator m_generator;

    public TOCBuilder(LogicalReport rpt, HTMLGenerator htmlGenerator) {
        setAttribute(m_Root, "title", rpt.getCaption());
        m_TOC = new Element("toc");
        m_Root.addContent(m_TOC);

        m_Pages = new Element("pages");
        m_Root.addContent(m_Pages);

        m_CurrentTOC = m_TOC;

        m_generator = htmlGenerator;
    }

    /**
     * Sets the page that later TOC entries point to. Pages keep their insertion order, which
     * getIndexContents numbers from 1.
     */
    public void addPage(HTMLPage p) {
        m_CurrentPage = p;
        Element e = new Element("page");
        setAttribute(e, "name", p.getFilename());
        setAttribute(e, "link", p.getLinkname());
        m_Pages.addContent(e);
    }

    /**
     * levl is the depth the new entry sits at, with 0 for top level. Deeper open entries are
     * closed first, then the entry is added under the cursor and becomes the cursor. After pushes
     * at levels 0, 1 and 2, a push at level 1 pops twice and becomes a sibling of the level-1
     * entry. A levl above the current depth still nests only one level deeper.
     */
    public void pushTOC(String pageId, int levl, String str) {
        while (m_Depth > levl) {
            popTOC();
        }

        Element e = new Element("entry");
        setAttribute(e, "page", m_CurrentPage.getFilename());
        setAttribute(e, "id", pageId);
        setAttribute(e, "title", str);
        m_CurrentTOC.addContent(e);
        m_CurrentTOC = e;
        m_Depth++;
    }

    public void popTOC() {
        m_CurrentTOC = (Element)m_CurrentTOC.getParent();
        m_Depth--;
    }

    /**
     * Values that StringUtil.notEmpty rejects are left off, so readers see a missing attribute
     * rather than an empty one.
     */
    private static void setAttribute(Element parent, String name, String val) {
        if (StringUtil.notEmpty(val)) {
            parent.setAttribute(name, val);
        }
    }

    /**
     * Writes the tree as a single metadata.xml entry; the caller keeps ownership of the zip
     * stream, which stays open.
     */
    public void render(ZipOutputStream target) throws IOException {
        ZipEntry ze = new ZipEntry("metadata.xml");
        target.putNextEntry(ze);
        writeMetadata(target);
        target.closeEntry();
    }

    public void writeMetadata(OutputStream target) throws IOException {
        XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
        xmlOut.output(new Document(m_Root), target);
    }

    /**
     * Returns null in tree mode. Otherwise it builds a title heading, a Table of Contents toggle
     * link only when entries exist, and one link per page.
     */
    public String getIndexContents() throws IOException {
        if (m_generator.isTreeMode()) {
            return null;
        }
        HTMLElement bodyElt = new HTMLElement("body");

        bodyElt.addChild("h3").addText(m_Root.getAttributeValue("title"));
        if (hasTOC()) {
            HTMLElement tocLink = bodyElt.addChild("a");
            tocLink.addAttribute("href", "javascript:toggleToc()");
            tocLink.addText("Table of Contents");
            bodyElt.addChild("p");
        }

        int i = 1;
        // Links are numbered from 1 in addPage order and call showPage with that number.
        for (Element e : (List<Element>) m_Pages.getChildren("page")) {
            HTMLElement htmlLink = bodyElt.addChild("a");
            htmlLink.addAttribute("href", "javascript:showPage(" + (i++) + ");");
            htmlLink.addText(e.getAttributeValue("link"));
            bodyElt.addChild("br");

        }

        // Only the children of the body are written, so the result is a fragment without a body
        // tag.
        StringWriter sw = new StringWriter();
        Iterator it = bodyElt.getChildren();
        while (it.hasNext()) {
            HTMLElement element = (HTMLElement)it.next();
            m_generator.getOutputter().output(element, sw);
        }

        return sw.toString();
    }

    /**
     * Returns null in tree mode or when no entries were pushed; otherwise it lists the entries
     * depth-first under a Page Index toggle link.
     */
    public String getTOCContents() throws IOException {
        if (m_generator.isTreeMode() || !hasTOC()) {
            return null;
        }
        HTMLElement bodyElt = new HTMLElement("body");

        bodyElt.addChild("h3").addText(m_Root.getAttributeValue("title"));
        HTMLElement tocLink = bodyElt.addChild("a");
        tocLink.addAttribute("href", "javascript:toggleToc()");
        tocLink.addText("Page Index");
        bodyElt.addChild("p");

        for (Element e : (List<Element>) m_TOC.getChildren("entry")) {
            writeTOC(bodyElt, e, 0);
        }

        StringWriter sw = new StringWriter();
        Iterator it = bodyElt.getChildren();
        while (it.hasNext()) {
            HTMLElement element = (HTMLElement)it.next();
            m_generator.getOutputter().output(element, sw);
        }

        return sw.toString();
    }

    public int getPageCount() {
        return m_Pages.getChildren("page").size();
    }

    protected void writeTOC(HTMLElement content, Element e, int level) {
        String pg = e.getAttributeValue("page");
        String pg_id = e.getAttributeValue("id");
        String text = e.getAttributeValue("title");

        // An entry without a title draws nothing, but its children are still written one level
        // deeper.
        if (StringUtil.notEmpty(text)) {
            HTMLElement marker = content.addChild("span");
            StringBuilder line = new StringBuilder();
            // One dash per level marks nesting, so level 2 gives "--".
            for (int i = 0; i < level; i++) {
                line.append("-");
            }
            marker.addText(line.toString());

            HTMLElement link = content.addChild("a");
            link.addAttribute("href", "javascript:showAnchor('" + pg + "','" + pg_id + "');");
            link.addText(text);
            content.addChild("br");
        }

        for (Element e1 : (List<Element>) e.getChildren("entry")) {
            writeTOC(content, e1, level + 1);
        }
    }

    /**
     * True once any child exists under the toc element.
     */
    protected boolean hasTOC() {
        return (m_TOC.getChildren().size() > 0);
    }
}
