/*
 * Gives index-based access to each property's name, type, value, editability and local-value flag,
 * so one implementor can back many Property objects that each keep only an index.
 */
package com.alvator.property;

import com.alvator.i18n.Name;

/**
 * Lightweight (optimised) property implementation.
 */
public interface PropertyImplementor extends PropertyHolder {
    
	Name getPropertyName(int i);
    
	PropertyType getPropertyType(int i);
    
	Object getPropertyValue(int i);
    
	void setPropertyValue(int i, Object value);
    
	boolean isLocalPropertyValue(int i);
    
	boolean isPropertyEditable(int i);
}
