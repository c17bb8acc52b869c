package com.alvator.property;

import com.alvator.i18n.Name;

/** 
 * Two or more PropertyData with the same name in the same list
 * would be a programming error.
 */
public class PropertyData {

	public Name name;
	public PropertyType type;
	public Object defaultValue;
	public boolean styleable;
	/**
	 * Left false by the four-argument constructor.
	 */
	public boolean inherited;
	
	public PropertyData(Name name, PropertyType type, Object defaultValue, boolean styleable) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.styleable = styleable;
	}

	/**
	 * Same as the four-argument form, and also sets whether the property is inherited.
	 */
	public PropertyData(Name name, PropertyType type, Object defaultValue, boolean styleable, boolean inherited) {
        this(name, type, defaultValue, styleable);
		this.inherited = inherited;
	}
}
