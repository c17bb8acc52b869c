/*
 * Map location identifiers.
 */
package com.alvator.map;

/**
 * Location constants for maps
 */
public interface MapConstants
{
	String NORTH = "North";
	String SOUTH = "South";
	String EAST  = "East";
	String WEST  = "West";
	String NONE  = "None";
	
	String[] LOC_IDS = new String[]
	{
		NONE,
		NORTH,
		SOUTH,
		EAST,
		WEST
	};
	
	/**
	 * Matches LOC_IDS by index, so LOC_KEYS[i] belongs to LOC_IDS[i].
	 */
	String[] LOC_KEYS = new String[]
	{
		"Location.NONE",
		"Location.NORTH",
		"Location.SOUTH",
		"Location.EAST",
		"Location.WEST"
	};
}
