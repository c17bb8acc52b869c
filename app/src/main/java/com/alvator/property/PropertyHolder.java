package com.alvator.property;

import com.alvator.i18n.Name;

import java.io.Serializable;
import java.util.Set;

/**
 * Holds a collection of {@code Property} instances.
 */
public interface PropertyHolder extends Serializable {
   	/**
   	 * Adds this holder's property names to the set passed in; nothing is returned.
   	 */
   	void getPropertyNames(Set<Name> s);
    
    Property getProperty(Name name);
}
