/*
 * Models the package's [Content_Types].xml as a JDOM document, either built from a Package's parts
 * or taken from an already parsed document, and answers which content type a part name maps to.
 * Lookup checks explicit Override entries before extension-based Default entries.
 */
package com.alvator.opc;

import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  ContentTypes is a Part that defines the content types of all Package Parts
 */
public class ContentTypes extends XMLPart {
    public static final String PART_NAME = "/[Content_Types].xml";
    public static final String XMLNS = "http://schemas.openxmlformats.org/package/2006/content-types";

    public ContentTypes(Package p) {
        super(PART_NAME, "text/xml");
        setDocument(buildDocument(p));
    }

    public ContentTypes(Document doc) {
        super(PART_NAME, "text/xml");
        setDocument(doc);
    }

    /**
     * Returns the ContentType of an Override whose PartName equals partName exactly, else that of
     * the first Default whose Extension is a suffix of it, else the octet-stream fallback.
     */
    public String getContentType(String partName) {
        Element root = m_Document.getRootElement();
        for (Element child : (List<Element>) root.getChildren("Override", NS)) {
            if (partName.equals(child.getAttributeValue("PartName"))) {
                return child.getAttributeValue("ContentType"); 
            }
        }
        for (Element child : (List<Element>) root.getChildren("Default", NS)) {
            // The suffix test has no dot, so "/ppt/a.xml" matches Extension "xml", and so would a
            // name such as "/x.myxml".
            if (partName.endsWith(child.getAttributeValue("Extension"))) {
                return child.getAttributeValue("ContentType");
            }
        }
        return "application/octet-stream";
    }

    /**
     * Writes one Default per DEFAULTS entry in HashMap iteration order, then one Override per part
     * in the package's insertion order, skipping the parts that includeOverride rejects.
     */
    public static final Document buildDocument(Package p) {
        Element root = new Element("Types", NS);
        for (Map.Entry<String, String> i : DEFAULTS.entrySet()) {
            Element e = new Element("Default", NS);
            e.setAttribute("Extension", i.getKey());
            e.setAttribute("ContentType", i.getValue());
            root.addContent(e);
        }
        for (Part part : p.getParts()) {
            String name = part.getName();
            if (includeOverride(name)) {
                Element e = new Element("Override", NS);
                e.setAttribute("PartName", name);
                e.setAttribute("ContentType", part.getContentType());
                root.addContent(e);
            }
        }
        return new Document(root);
    } 

    private static boolean includeOverride(String partName) {
        // Relationship parts are covered by the "rels" Default, and the content types part does
        // not list itself.
        if (partName.endsWith(".rels")) return false;
        if (partName.equals(PART_NAME)) return false;
        return true;
    }

    public static final Namespace NS = Namespace.getNamespace(XMLNS);

    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();
    static {
        DEFAULTS.put("rels", "application/vnd.openxmlformats-package.relationships+xml");
        DEFAULTS.put("xml", "application/xml");
        DEFAULTS.put("png", "image/png");
        DEFAULTS.put("wmf", "image/x-wmf");
    }
}
