package com.alvator.property;

import com.alvator.i18n.Name;

/** 
 * Associates a name and value. The {@code PropertyType} is held in
 * the {@code PropertyImplementor}.
 */
public class Property extends PropertyNode {
    
    // ////////////////////////////////////////////////////////////////////
    // PropertyNode implementation
    
	public Name getName() { 
		// The name, value, type and flags all live in the implementor at this index; this object
		// only holds the pair.
		return m_PropertyImplementor.getPropertyName(m_Index);
	}
    
    @Override
    public boolean equals(Object o) {
        // Two properties are equal when their names match, even if they come from different
        // implementors or indices; hashCode is derived from the name to match.
        if (o instanceof Property)
            return getName().equals(((Property) o).getName());
        return false;
    }
    
    @Override
    public int hashCode() {
        return getName().hashCode();
    }
    
	public String getLabel() {
		return getName().getLabel();
	}

    /**
     * Drops everything up to and including the first dot, so "Font.Size" becomes "Size" and
     * "a.b.c" becomes "b.c"; a label with no dot is returned whole.
     */
    public String getShortLabel() {
    	String name = getName().getLabel();
    	int i = name.indexOf(".");
    	if(i >= 0)
    		return name.substring(i+1);
    	else
    		return name;
    }

	public void setValue(Object value) {
		m_PropertyImplementor.setPropertyValue(m_Index, value);
	}
    
    @Override
    public Object getValue() {
    	return m_PropertyImplementor.getPropertyValue(m_Index);
    }
    
    @Override
    public PropertyType getType() { 
    	return m_PropertyImplementor.getPropertyType(m_Index);
    }
    
	/** 
     * Is the property value held locally?
     * @return {@code true} if so, otherwise {@code false}.
     */
	public boolean isLocalPropertyValue() {
		return m_PropertyImplementor.isLocalPropertyValue(m_Index);
	}
    
    @Override
    public boolean isEditable() { 
    	return m_PropertyImplementor.isPropertyEditable(m_Index);
    }
    
    // ////////////////////////////////////////////////////////////////////
    // Property implementation
    
    public Property(PropertyImplementor impl, int index) { 
    	m_PropertyImplementor = impl;
    	m_Index = index;
    }
    
    /**
     * The index is fixed at construction and is only meaningful to the implementor passed in.
     */
    public int getIndex() {
    	return m_Index;
    }
    
    // ////////////////////////////////////////////////////////////////////
    // Data Members
    
    private final PropertyImplementor m_PropertyImplementor;
    private final int m_Index;
}
