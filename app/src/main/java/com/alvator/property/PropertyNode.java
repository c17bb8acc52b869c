/*
 * Base tree node where only name and label must be supplied. The defaults describe a collapsed,
 * editable leaf with no children, type NONE and a null value, whose setValue does nothing, so
 * subclasses override only what applies.
 */
package com.alvator.property;

import com.alvator.i18n.Name;

import java.io.Serializable;

/** 
 * Element in a property tree.
 */
public abstract class PropertyNode implements Serializable {

	public abstract Name getName();
	
	public abstract String getLabel();

	public int getChildCount() {
		return 0;
	}
	
	public PropertyNode getChild(int i) {
		return null;
	}

	public PropertyType getType() {
		return PropertyType.NONE;
	}
	
	public Object getValue() {
		return null;
	}
	
	public boolean isEditable() {
		return true;
	}
	
	public void setValue(Object value) {
	}

	public boolean isExpanded() {
		return false;
	}
}
