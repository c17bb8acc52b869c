/*
 * Holds shared chart constants: the CML namespace, property names for units and value ranges, and
 * fixed string values for time periods, anchor positions and the three "Over" scopes. Arrays give
 * the ordered choices for periods and anchors.
 */
package com.alvator.chart2;

import com.alvator.jdom.Namespace;

public interface
ChartConstants
{
	String			URI_CML = "http://www.alvator.com/CML";
	/**
	 * Binds the prefix cml to URI_CML.
	 */
	Namespace	NS_CML = Namespace.getNamespace("cml", URI_CML);
	
	/**
	 * Keys for the unit and for min/max range bounds; normal, warning and critical ranges each
	 * have their own pair.
	 */
	public static final String UNIT				= "Unit";
	public static final String MAX_RANGE		= "MaxRange";
	public static final String MIN_RANGE		= "MinRange";
	public static final String MAX_NORMAL_RANGE		= "MaxNormalRange";
	public static final String MIN_NORMAL_RANGE		= "MinNormalRange";
	public static final String MAX_WARNING_RANGE		= "MaxWarningRange";
	public static final String MIN_WARNING_RANGE		= "MinWarningRange";
	public static final String MAX_CRITICAL_RANGE		= "MaxCriticalRange";
	public static final String MIN_CRITICAL_RANGE		= "MinCriticalRange";
	public static final String NUMERIC		= "Numeric";
	
	//TimePeriods
	public static final String MILLISECOND		= "Millisecond";
	public static final String SECOND 		 = "Second";
	public static final String MINUTE 		 = "Minute";
	public static final String HOUR 			= "Hour";
	public static final String DAY 			= "Day";
	public static final String WEEK 			= "Week";
	public static final String QUARTER 			= "Quarter";
	public static final String MONTH 	 		= "Month";
	public static final String YEAR 			= "Year";
   		
   //Following are anchor values.
   
	public static final String NORTH		 = "North";
	public static final String SOUTH		 = "South";
	public static final String WEST		 = "West";
	public static final String EAST		= "East";
	public static final String NORTHEAST = 	"Northeast";
	public static final String NORTHWEST = 	"Northwest";
	public static final String SOUTHEAST = 	"Southeast";
	public static final String SOUTHWEST = 	"Southwest";
	public static final String NONE = 	"None";
   
   /**
    * The index order here is the order ChartConstantsUI uses for its labels and lookup: North,
    * South, East, West, then the four corners, then None, nine entries in all.
    */
   public static final String[] ANCHOR_VALUES = new String[] { NORTH, 	      																								SOUTH,
																						EAST, 
																						WEST, 
																						NORTHEAST,
																						SOUTHEAST, 
																						SOUTHWEST, 
																						NORTHWEST,
																						NONE
	};

   
   /**
    * Ordered from shortest to longest span, so Month comes before Quarter even though the
    * constants are declared the other way round.
    */
   public static final String[] TIMEPERIODS = 	new String[]{
   															MILLISECOND,
   															SECOND,  		  
   															MINUTE,  		  
   															HOUR,  			  
   															DAY,  			     
   															WEEK,  		     
   															MONTH,  		  
   															QUARTER,  		  
   															YEAR
							};
	public static final String GROUP_LEVEL_DATASOURCE = "<Group Level DataSource>";							
							
	public static final String	OVER_ALL	= "Over All";
	public static final String	OVER_GROUP = "Over Group";
	public static final String	OVER_CURRENT_RECORD = "Over Current Record";						
}
