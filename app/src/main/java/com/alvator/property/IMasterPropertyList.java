package com.alvator.property;

import com.alvator.i18n.Name;

import java.util.Collection;

/** 
 * Master property list, a 'Modified Prototype'pattern. It is
 * where all the names are defined and default values specified.
 * <p>
 * It's a bit messy having the getXX() methods duplicated for
 * this list as well as the style's. Might help to do something
 * so it implements both IStyle and IMasterPropertyList.
 */
public interface IMasterPropertyList {
		
    /**
	 * Get property data for all properties.
     * @return the collection.
	 */
	Collection<PropertyData> getPropertyData();

	/**
	 * Get the property type associated with this name.
     * @param name property name.
     * @return the property type.
	 */
	PropertyType getPropertyType(Name name);
	
	
	/**
	 * Get the default value of this property.
     * @param name property name.
     * @return the value.
	 */
	Object getDefaultValue(Name name);
    
	/**
     * Is the specified name in the list?
     * @param name property name.
     * @return {@code true} if so, otherwise {@code false}.
	 */
	boolean contains(Name name);
    
    /**
     * Is the specified property inherited?
     * @param name property name.
     * @return {@code true} if so, otherwise {@code false}.
     */
    boolean isInherited(Name name);

	/**
	 * Get value of specified property (key) in the specified locale.
     * @param key property key.
     * @param locale the user locale.
     * @return the value.
	 */
	Object getValue(Name key, String locale);
	

    /**
     * Add a name to the list with the default default value.
     * @param name property name.
     * @param type the property type.
     * @param defaultValue the default value.
     * @param i18n is the property internationalised?
     * @param styleable can the property be controlled by a style?
     */
    void register(Name name, PropertyType type, Object defaultValue, boolean i18n, boolean styleable);

}
