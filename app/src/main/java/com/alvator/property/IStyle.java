package com.alvator.property;

import com.alvator.i18n.Name;

import java.io.Serializable;

/** 
 * Property list defining the appearance of components.
 */
public interface IStyle extends Serializable {
		
	/** 
     * Get name of this style.
     * @return the name.
     */
	String getName();
    
	/** 
     * Get value of specified property.
     * @param key the property key.
     * @return the value.
     */
	Object getValue(Name key);
}
