/*
 * Keeps a static table from XML tag names to model class names. Reader and writer classes are
 * found by naming convention: "SAX" or "SAXOut" is appended to a class name, and the result is
 * created through its no-argument constructor. The static block fills the table when the class
 * loads, and add can extend or replace entries later. Lookup failures are not thrown; they are
 * logged and null is returned. beanNames reports the mapped class names.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.SAXDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map between the bean objects and the delegates used to parse
 * them.
 */
public class BeanMap
{

	/**
	 * Retreive the SAXDelegate for the given tag
	 * name.  Returns null if it can't be found.
	 */
	public static SAXDelegate getSAXDelegate( String tagName )
	{
		// Stays null unless a class is found, created and cast successfully.
		SAXDelegate delegate = null;
		// The class name is the mapped bean class with "SAX" appended, e.g. "chart" gives
		// "com.alvator.chart2.model.ChartSAX". An unmapped tag gives "null" plus the suffix,
		// which fails to load, is logged and returns null.
		String className = m_SAX.get( tagName ) + "SAX";

    	// The thread's context loader is used instead of this class's loader, so classes visible
    	// to the calling thread can be found.
    	ClassLoader loader = Thread.currentThread().getContextClassLoader();

		try
		{
			// Loading with initialize set to true runs the delegate's static initializers before
			// newInstance is called.
			Class c = Class.forName( className, true, loader );

			if( c != null )
				delegate = (SAXDelegate)c.newInstance();
		}
		catch( Exception e )
		{
			// Any failure ends here and leaves delegate null, whether the class is missing, its
			// constructor throws, or it is not a SAXDelegate.
			m_Log.error( "Error loading SAXDelegate for " + tagName, e );
		}
		
		return delegate;
	}


	/**
	 * Retreive the SAXOutputter for the given Object.
	 * The class must implement {@link IBeanSAXOut}.
	 */
	public static IBeanSAXOut getSAXOutputter( IBean object )
	{
		IBeanSAXOut sOut = null;
		 // The first attempt uses the bean's runtime class; for example, a BubbleType instance
		 // yields "com.alvator.chart2.model.BubbleTypeSAXOut".
		 String delName = object.getClass().getName() + "SAXOut";

		 ClassLoader loader = Thread.currentThread().getContextClassLoader();
		
		try
		{
			Class c = Class.forName( delName, true, loader );

			if( c != null )
				return (IBeanSAXOut)c.newInstance();
		}
		catch( Exception e ) { }
		
		
		// If the class-based name fails, the exception is dropped silently and the tag-mapped
		// class name is tried instead; only this second failure is logged.
		delName = m_SAX.get( object.getTagName() ) + "SAXOut";
		
		try
		{
			Class c = Class.forName( delName, true, loader );

			if( c != null )
				sOut = (IBeanSAXOut)c.newInstance();
		}
		catch( Exception e )
		{
			m_Log.error( "Error loading SAXOut for " +
									object.getTagName(), e );
		}

		return sOut;
	}



	/**
	 * Add a mapping from a tag name to the bean class name.
	 */
	public static void add( String tagName, String className )
	{
		// An existing tag is overwritten, so the last add for a tag decides which class it maps
		// to.
		m_SAX.put( tagName, className );
	}



	/**
	 * Returns a sorted list of names of beans added
	 */
	public static String[] beanNames()
	{
		List bList = new ArrayList();
		// Values, not keys, are collected, so the result lists class names in String order rather
		// than tag names.
		bList.addAll( m_SAX.values() );

		Collections.sort( bList );

		String[] retval = new String[bList.size()];
		bList.toArray( retval );

		return retval;
	}


	/**
	 * SAX delegate map
	 */
	private static Map<String, String> m_SAX = new HashMap<String, String>();

	/**
	 * Object log
	 */
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BeanMap.class);
	
	
	/**
	 * Runs once when BeanMap is first loaded. A failure is printed to standard error instead of
	 * being thrown, which leaves whatever entries were already added.
	 */
	static
	{
		try
		{
			add( "abstract-ui", "com.alvator.chart2.model.AbstractUi" );
			add( "", "com.alvator.chart2.model.Axis" );
			add( "bubble", "com.alvator.chart2.model.BubbleType" );
			add( "bubble-ui", "com.alvator.chart2.model.BubbleUi" );
			add( "category-3d", "com.alvator.chart2.model.Category3dType" );
			add( "category-3d-ui", "com.alvator.chart2.model.Category3dUi" );
			add( "category", "com.alvator.chart2.model.CategoryType" );
			add( "category-ui", "com.alvator.chart2.model.CategoryUi" );
			add( "chart", "com.alvator.chart2.model.Chart" );
			add( "chart-type", "com.alvator.chart2.model.ChartType" );
			add( "", "com.alvator.chart2.model.ControlSourceList" );
			add( "data-grid", "com.alvator.chart2.model.DataGridType" );
			add( "data-grid-ui", "com.alvator.chart2.model.DataGridUi" );
			add( "font", "com.alvator.chart2.model.Font" );
			add( "format", "com.alvator.chart2.model.Format" );
			add( "gantt", "com.alvator.chart2.model.GanttTaskType" );
			add( "gantt-ui", "com.alvator.chart2.model.GanttTaskUi" );
			add( "Group", "com.alvator.chart2.model.Group" );
			add( "highlow", "com.alvator.chart2.model.HighLowType" );
			add( "highlow-ui", "com.alvator.chart2.model.HighLowUi" );
			add( "label", "com.alvator.chart2.model.Label" );
			add( "legend", "com.alvator.chart2.model.Legend" );
			add( "meter-interval", "com.alvator.chart2.model.MeterInterval" );
			add( "meter", "com.alvator.chart2.model.MeterType" );
			add( "meter-ui", "com.alvator.chart2.model.MeterUi" );
			add( "pie", "com.alvator.chart2.model.PieType" );
			add( "pie-ui", "com.alvator.chart2.model.PieUi" );
			add( "polar", "com.alvator.chart2.model.PolarType" );
			add( "polar-ui", "com.alvator.chart2.model.PolarUi" );
			add( "position", "com.alvator.chart2.model.Position" );
			add( "scatter-3d", "com.alvator.chart2.model.Scatter3dType" );
			add( "swf-format", "com.alvator.chart2.model.SWFFormat" );
			add( "tick", "com.alvator.chart2.model.Tick" );
			add( "title", "com.alvator.chart2.model.Title" );
			add( "value", "com.alvator.chart2.model.Value" );
			add( "wind", "com.alvator.chart2.model.WindType" );
			add( "wind-rose", "com.alvator.chart2.model.WindRoseType" );
			add( "wind-rose-ui", "com.alvator.chart2.model.WindRoseUi" );
			add( "wind-ui", "com.alvator.chart2.model.WindUi" );
			add( "xy", "com.alvator.chart2.model.XYType" );
			add( "xy-3d-ui", "com.alvator.chart2.model.XY3dUi" );
			add( "xy-flex-ui", "com.alvator.chart2.model.XYFlexUi" );
			add( "xy-ui", "com.alvator.chart2.model.XYUi" );
			add( "composite-chart", "com.alvator.chart2.model.CompositeChart" );
			add( "composite-chart-type", "com.alvator.chart2.model.CompositeChartType" );
			add( "composite-chart-ui", "com.alvator.chart2.model.CompositeChartUi" );
			add( "sub-plot", "com.alvator.chart2.model.SubPlot" );
		}
		catch( Exception e )
		{
			System.err.println( "Unable to initialize BeanMap" );
			e.printStackTrace();
		}
	}
}
