/*
 * Value object for one relationship: an id assigned later, a type URI, a target and a target mode.
 */
package com.alvator.opc;

public class Relationship {
    public Relationship() {
    }

    public Relationship(String type, String target) {
        m_Type = type;
        m_Target = target;
    }

    /**
     * RelationshipsPart.addRelationship sets this to the next rIdN before the element is built.
     */
    public void setId(String id) {
        m_Id = id;
    }

    public String getId() {
        return m_Id;
    }

    public String getType() {
        return m_Type;
    }

    public String getTarget() {
        return m_Target;
    }

    public TargetMode getTargetMode() {
        return m_TargetMode;
    }

    public enum TargetMode { Internal, External };

    private String m_Id;
    private String m_Type;
    private String m_Target;
    /**
     * Defaults to Internal, which buildElement leaves out of the XML.
     */
    private TargetMode m_TargetMode = TargetMode.Internal;
}
