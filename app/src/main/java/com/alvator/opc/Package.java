/*
 * Keeps parts keyed by name in insertion order, together with a package-level relationships part
 * that defaults to an empty one named /_rels/.rels.
 */
package com.alvator.opc;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Package represents an Open Packaging Convention (OPC) Package.
 */
public class Package {
    private static final String ROOT_RELS = "/_rels/.rels";

    public Part getPart(String name) {
        return m_Parts.get(name);
    }

    public void addPart(Part part) {
        // Adding a name that is already present replaces that part but keeps its original
        // position.
        m_Parts.put(part.getName(), part);
    }

    public void removePart(String name) {
        m_Parts.remove(name);
    }

    public Collection<Part> getParts() {
        // This is a read-only live view, so it reflects later addPart and removePart calls.
        return Collections.unmodifiableCollection(m_Parts.values());
    }

    public void setRelationships(RelationshipsPart p) {
        m_Relationships = p;
    }

    public RelationshipsPart getRelationships() {
        return m_Relationships;
    }

    private final Map<String, Part> m_Parts = new LinkedHashMap<String, Part>();
    private RelationshipsPart m_Relationships = new RelationshipsPart(ROOT_RELS);
}
