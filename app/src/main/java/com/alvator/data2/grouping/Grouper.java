/*
 * Maps a value to its group key and reports the data type of those keys.
 */
package com.alvator.data2.grouping;

import com.alvator.data2.DataType;

public interface Grouper
{
	Object getGroup(Object o);
	DataType getGroupType(DataType sourceType);
}
