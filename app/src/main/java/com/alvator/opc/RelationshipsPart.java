/*
 * Holds a relationships XML document and hands out ids of the form rIdN from a counter. New
 * relationships are appended through addRelationship. Existing ones can be copied in with
 * loadRelationships, or, when the document was set directly, registered with fillRelationships so
 * that the counter starts above them. Lookups scan the root's Relationship children by Id or
 * Target, and getPartName turns relative targets into absolute part names through makeAbsolute,
 * which resolves "." and ".." segments.
 */
package com.alvator.opc;

import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.Namespace;
import com.alvator.jdom.input.SAXBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * RelationshipsPart is an XMLPart with Relationships
 */
public class RelationshipsPart extends XMLPart {
    public static final String CONTENT_TYPE = "application/vnd.openxmlformats-package.relationships+xml";

    public RelationshipsPart(String name) {
        super(name, CONTENT_TYPE);
        setDocument(buildDocument());
    }

    @Override
    public String addRelationship(Relationship r) {
        // Draws the next counter value. When the document already holds rIdN entries,
        // loadRelationships or fillRelationships must have raised the counter first, or ids
        // repeat.
        String id = nextUniqueId();
        r.setId(id);
        Element root = m_Document.getRootElement();
        // The new element takes the root's namespace rather than a fixed one.
        root.addContent(buildElement(root.getNamespace(), r));
        return id;
    }


    public List<String> getRelIds() {
        List<String> ids = new ArrayList<String>();
        Element root = m_Document.getRootElement();
        // Only Relationship children in the package relationships namespace are seen, and their
        // ids come back in document order.
        for (Element node : (List<Element>) root.getChildren("Relationship", Build.NS_R)) {
            String id = node.getAttributeValue("Id");
            ids.add(id);
        }
        return ids;
    }

    /**
     * Get the Target as written for the relationshipId (rId)
     */
    public String getTarget(String relId) {
        Element node = getElement(relId);
        if (node != null) {
            return node.getAttributeValue("Target");
        }
        return null;
    }

    public void removeRelationshipWithTarget(String target) {
        Element rEl = m_Document.getRootElement();
        for (Element node : (List<Element>) rEl.getChildren("Relationship", Build.NS_R)) {
            // Removes only the first relationship with this target and then stops; a null target
            // throws NullPointerException.
            if (target.equals(node.getAttributeValue("Target"))) {
                rEl.removeContent(node);
                return;
            }
        }
    }

    public void removeRelationship(String relId) {
        Element node = getElement(relId);
        if (node != null) {
            Element rEl = m_Document.getRootElement();
            rEl.removeContent(node);
        }
    }

    /**
     * Return the (Absolute) Name of the part given the Relationship Id
     */
    public String getPartName(String relId) {
        // A null id is rejected explicitly, while an unknown id returns null.
        if (relId == null) throw new IllegalArgumentException("relId==null");
        for (Element node : (List<Element>) m_Document.getRootElement().getChildren("Relationship", Build.NS_R)) {
            if (relId.equals(node.getAttributeValue("Id"))) {
                String target = node.getAttributeValue("Target");
                return makeAbsolute(target);
            }
        }
        return null;
    }

    public void loadRelationships(InputStream is) throws IOException {
        // Loaded ids are copied as-is and the counter becomes the highest numeric loaded id.
        assert (m_UniqueId == 0) : "Can't load relationships after they have been explicitly added";
        // Parsed elements are copied into this part's own document rather than replacing it.
        Element rootEl = m_Document.getRootElement();
        SAXBuilder builder = new SAXBuilder();
        // Parsing rejects any input that contains a DOCTYPE declaration.
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            Document doc = builder.build(is);
            List relNodes = doc.getRootElement().getChildren("Relationship", Build.NS_R);
            for (Iterator iter = relNodes.iterator(); iter.hasNext();) {
                Element node = (Element)iter.next();
                String id = node.getAttributeValue("Id");
                String type = node.getAttributeValue("Type");
                String target = node.getAttributeValue("Target");
                String targetMode = node.getAttributeValue("TargetMode");
                // Only Id, Type, Target and an optional TargetMode are carried over, always in the
                // package relationships namespace.
                Element el = new Element("Relationship", Build.NS_R);
                el.setAttribute("Id", id);
                el.setAttribute("Type", type);
                el.setAttribute("Target", target);
                if (targetMode != null) {
                    el.setAttribute("TargetMode", targetMode);
                }
                rootEl.addContent(el);
            }
            // Counter is set to the highest numeric id loaded.
            fillRelationships();
        } catch (JDOMException e) {
            throw new IOException("JDOMException: " + e);
        }
    }

    /**
     *  fillRelationships sets the unique id counter to the highest numeric
     *  "rIdN" id already present, so new Relationships get fresh ids.
     */
    public void fillRelationships() {
        // Assertions run only when enabled; without them, a repeated call can only raise the
        // counter, because Math.max never lowers it.
        assert(m_UniqueId == 0) : "Can't fill relationships after they have been explicitly added";
        for (Element node : (List<Element>) m_Document.getRootElement().getChildren("Relationship", Build.NS_R)) {
            String id = node.getAttributeValue("Id");
            // For example, ids rId3, rId10 and rIdX leave the counter at 10. rIdX fails parseInt
            // and is ignored, as is any id without the rId prefix.
            if (id.startsWith("rId")) {
                try {
                    m_UniqueId = Math.max(m_UniqueId, Integer.parseInt(id.substring(3)));
                } catch (NumberFormatException e) {
                    // skip
                }
            }
        }
    }

    protected String nextUniqueId() {
        // Pre-increment makes the first id rId1 from a counter of 0, and after rId10 is loaded the
        // next id is rId11.
        return "rId" + (++m_UniqueId);
    }

    protected static Document buildDocument() {
        /*
         * NOTE: Even empty RelationshipsParts have a namespace. 
         */
        Element root = new Element("Relationships", Build.NS_R);
        return new Document(root);
    }

    protected static Element buildElement(Namespace ns, Relationship e) {
        Element el = new Element("Relationship", ns);
        el.setAttribute("Id", e.getId());
        el.setAttribute("Type", e.getType());
        el.setAttribute("Target", e.getTarget());
        Relationship.TargetMode targetMode = e.getTargetMode();
        // TargetMode is written only when it is not Internal, so Internal relationships carry no
        // such attribute.
        if (targetMode != Relationship.TargetMode.Internal) {
            el.setAttribute("TargetMode", targetMode.toString());
        }
        return el;
    }

    /**
     * Make an absolute name out of the relative target name given the
     * name of the relationships part. If the target name is absolute it
     * is returned 'as is'.
     */
    protected String makeAbsolute(String target) {
        // Relative targets are prefixed with the folder holding "_rels", e.g. "/ppt/_rels/x.rels"
        // with "slides/s1.xml" gives "/ppt/slides/s1.xml"; "." and ".." segments are resolved.
        if (target == null) return target;
        // Targets that start with a slash are already absolute and are not normalised.
        if (target.startsWith("/")) return target;

        String relsName = getName();
        // The first "_rels" occurrence marks the cut, so for the root part /_rels/.rels the prefix
        // is "/" and "ppt/presentation.xml" becomes "/ppt/presentation.xml".
        int pos = relsName.indexOf("_rels");
        if (pos >= 0) {
            return resolveSegments(relsName.substring(0, pos) + target);
        } else {
            throw new IllegalStateException("RelationshipPart name must include _rels: " + relsName);
        }
    }

    protected Element getElement(String relId) {
        for (Element node : (List<Element>) m_Document.getRootElement().getChildren("Relationship", Build.NS_R)) {
            String id = node.getAttributeValue("Id");
            if (relId.equals(id)) {
                return node;
            }
        }
        return null;
    }

    private static String resolveSegments(String path) {
        List<String> out = new ArrayList<String>();
        // The -1 limit keeps empty segments, including the leading one produced by the initial
        // slash, so the rebuilt path stays absolute.
        for (String seg : path.split("/", -1)) {
            if (seg.equals("..")) {
                // A ".." never pops the leading empty segment. "/ppt/slides/../media/i.png" splits
                // into "", ppt, slides, .., media, i.png; the ".." drops slides, giving
                // "/ppt/media/i.png", while "/../x" stays "/x".
                if (!out.isEmpty() && out.get(out.size() - 1).length() > 0) {
                    out.remove(out.size() - 1);
                }
            } else if (!seg.equals(".")) {
                out.add(seg);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append(out.get(i));
        }
        return sb.toString();
    }

    /**
     * Highest id number issued or found so far; it starts at 0.
     */
    private int m_UniqueId;
}
