package com.alvator.data2.grouping;

import com.alvator.data2.DataType;

/**
 * The NamedGrouper interface identifies an object which groups data elements
 * into groups and provides names for those groups.  
 */
public interface NamedGrouper extends Grouper {
	/**
	 * Returns an object identifying the group name of the data element used.
	 * This object is used as a key into maps for further group processing.
	 * 
	 * @param value the data element to return the group identifier of
	 * @return an object identifying the group name of the data element
	 *         used
	 */
	@Override
	Object getGroup(Object value);
	
	/**
	 * Returns the name of the group.
	 * 
	 * @param groupId the identifier of the group
	 * @param type the type of value that will be grouped on
	 * @return the name of the group 
	 */
	String getGroupName(Object groupId, DataType type);
}
