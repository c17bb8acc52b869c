package com.alvator.property;

import com.alvator.i18n.Name;

import java.util.Iterator;
import java.util.List;

/**
 * A {@code Property} composed of the properties with the same name in several holders.
 */
public class PropertyComposite extends PropertyNode {
    
    public Name getName() { 
		return m_Property.getName(); 
	}
	
    public String getLabel() {
		return getName().getLabel(); 
	}
	
    public String getShortLabel() {
    	String name = getName().getLabel();
    	int i = name.indexOf(".");
    	if(i >= 0)
    		return name.substring(i+1);
    	else
    		return name;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Set value of all properties with our name.
     */ 
    @Override
    public void setValue(Object value) {
    	// Each holder must return a property for this name, otherwise the lookup yields null and
    	// setValue fails.
    	Name name = m_Property.getName();
		for (PropertyHolder holder : m_Holders)
			holder.getProperty(name).setValue(value);
	}
    
    /**
     * {@inheritDoc}
     * <p>
     * If all properties of our name have the same value, return it, otherwise null.
     */ 
    @Override
    public Object getValue() {
    	// An empty holder list gives null, as do differing values, so a null result can also mean
    	// every holder holds null.
    	Name name = m_Property.getName();
    	Iterator<? extends PropertyHolder> it = m_Holders.iterator();
    	if(it.hasNext()) {
    		Object initial = it.next().getProperty(name).getValue();
    		while(it.hasNext()) {
    			PropertyHolder holder = it.next();
    			Object value = holder.getProperty(name).getValue();
    			// Compares with the null-tolerant helper below, so two null values count as equal.
    			if(!equals(value, initial))
    				return null;
    		}
    		return initial;
    	}
    	return null;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Only editable if all properties of our name are editable.
     */ 
    public boolean isEditable() {
    	// An empty holder list counts as editable.
    	Name name = m_Property.getName();
    	for(PropertyHolder holder : m_Holders)
    		if(!holder.getProperty(name).isEditable())	// all must be editable
				return false;
		return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Composite property has the same type as its children.
     */ 
    @Override
    public PropertyType getType() { 
    	// Only the first property's type is consulted; the holders are assumed to share it.
    	return m_Property.getType(); 
    }

    // ////////////////////////////////////////////////////////////////////
    // Implementation
    
    public PropertyComposite(Property property, List<? extends PropertyHolder> holders) {
    	m_Property = property;
    	m_Holders = holders;
    }
    
    /**
     * Null-safe equality: null equals only null, otherwise a.equals(b) decides.
     */
    private boolean equals(Object a, Object b) {
    	return a == null ? b == null : a.equals(b);
    }
    
    private final Property m_Property;
    private final List<? extends PropertyHolder> m_Holders;
}
