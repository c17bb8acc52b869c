package com.alvator.opc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  A Part represents a an element in an Open Packaging Convention Package.
 *  This is an abstract class that that will be specialised for different types
 *  of content. eg XMLPart
 */
public abstract class Part {
    public Part(String name, String contentType) {
        assert(name != null);
        // Names are trimmed before validation, so surrounding spaces are dropped.
        name = name.trim();
        validateName(name);
        m_Name = name;
        m_ContentType = contentType;
    }

    public String getName() {
        return m_Name;
    }

    public String getContentType() {
        return m_ContentType;
    }

    public void setRelationships(RelationshipsPart part) {
        m_Relationships = part;
    }

    /**
     * Creates the relationships part lazily on first use.
     */
    public String addRelationship(Relationship r) {
        if (m_Relationships == null) {
            initRelationships();
        }
        return m_Relationships.addRelationship(r);
    }

    public RelationshipsPart getRelationships() {
        return m_Relationships;
    }

    public abstract void write(OutputStream os) throws IOException;

    public String toString() {
        return m_Name + " [" + m_ContentType + "]";
    }

    protected void initRelationships() {
        String relName = relsName();
        m_Relationships = new RelationshipsPart(relName);
    }

    /**
     * Inserts "_rels" before the last segment and adds ".rels", e.g. "/ppt/slide1.xml" becomes
     * "/ppt/_rels/slide1.xml.rels".
     */
    private String relsName() {
        List<String> parts = new ArrayList<String>();
        parts.addAll(Arrays.asList(m_Name.substring(1).split("/")));
        int last = parts.size(); 
        parts.add(last - 1, "_rels");
        parts.set(last, parts.get(last) + ".rels");
        StringBuilder buf = new StringBuilder();
        for (String part : parts) {
            buf.append('/');
            buf.append(part);
        }
        return buf.toString();
    }

    /**
     * Validate the name according to the OPC specification
     */
    private void validateName(String name) {
        // Checks are asserts, so they run only when assertions are enabled.
        assert(name.length() > 0);
        assert(name.startsWith("/"));           // Must start with a forward slash
        assert(!name.endsWith("/"));           // cannot end with a forward slash
        assert(!name.contains("%2F"));         // no URL encoded slashes
        assert(!name.contains("%5C"));         // no URL encoded backslashes

        String[] parts = name.split("/");
        for (int i = 1; i < parts.length; i++) {
            assert(parts[i].length() > 0);      // must not contain an empty path segment
            // cannot contain dot or dot-dot entries 
            // NB. filenames like .psmdcp are ok
            assert(!parts[i].endsWith("."));    
        }
    }

    private final String m_Name;
    private final String m_ContentType;
    protected RelationshipsPart m_Relationships;
}
