/*
 * Holds an ordered list of child nodes under one name. It overrides the base node's zero child
 * count and null child, so a walker over getChildCount and getChild reaches the children in the
 * order they were added, and isExpanded reports the flag that setExpanded and toggleExpand change.
 */
package com.alvator.property;

import com.alvator.i18n.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of other {@code PropertyNode}s. 
 * <p>
 * It also tracks its "expanded" state so it can display in a tree.
 */
public class PropertyGroup extends PropertyNode {
    
    // ////////////////////////////////////////////////////////////////////
    // PropertyNode implementation
    
    public Name getName() { 
        return m_Name; 
    }

    public String getLabel() {
        return m_Name.getLabel();
    }
    
    // ////////////////////////////////////////////////////////////////////
    // Group implementation
    
    public PropertyGroup(Name name) {
        m_Name = name;
    }
    
    /**
     * A child is accepted only if its label begins with this group's label, as a plain text
     * prefix: a group labelled "Font" takes "Font.Size" and rejects "Colour", which throws
     * IllegalArgumentException and adds nothing.
     */
    public void addChild(PropertyNode pn) {
        if (pn.getLabel().startsWith(m_Name.getLabel()))
            m_Children.add(pn);
        else
            throw new IllegalArgumentException("Bad child: " + pn.getName().getLabel() + " of " + getLabel());
    }
    
    
    public boolean isExpanded() {
    	return m_IsExpanded;
    }
    
    public void setExpanded(boolean isExpanded) {
    	m_IsExpanded = isExpanded;
    }
    
    public void toggleExpand() {
    	m_IsExpanded = !m_IsExpanded;
    }

    public int getChildCount() {
        return m_Children.size();
    }

    /**
     * Valid indexes run from 0 to getChildCount() minus one.
     */
    public PropertyNode getChild(int i) {
        return m_Children.get(i);
    }
    
    // ////////////////////////////////////////////////////////////////////
    // Data Members
    
    private final Name m_Name;
    /**
     * Starts false, so a new group reports itself collapsed.
     */
    private boolean m_IsExpanded;
    
    private final List<PropertyNode> m_Children = new ArrayList<PropertyNode>();
}
