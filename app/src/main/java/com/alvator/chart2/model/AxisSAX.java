package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * Delegate class for parsing an {@link Axis} from
 * a SAX event stream.
 */
public class AxisSAX extends BasicSAXDelegate 
{
	// Object references
	protected Axis m_Axis;

	//The tag to use, defaults to the empty string.
	private String m_Tag;

	// Constructors
	public AxisSAX() { this(""); }
	/**
	 * The Axis exists from construction, so getObject never returns null even when no axis element
	 * is seen.
	 */
	public AxisSAX( String tag ) { 
		m_Tag = tag;  
		setAxis( new Axis() ); 
	}

	public String getTag() { return m_Tag; }

	// Methods
	protected void setAxis( Axis axis ) { 
		m_Axis = axis;
	}

	public Object getObject() { 
		return m_Axis; 
	}

	// SAX Methods

	protected void doStart( String name, Attributes attributes )
	{
		// Both axis tags share one parser; only the outer element's attributes are read, and
		// nested elements go to child delegates.
		if( name.equals( "key-axis" ) || name.equals( "value-axis" ) ) {
			initAttributes( attributes ); 
		} else if( name.equals( "label" ) ) {
			// The child delegate receives the following events until the matching end tag, where
			// doEnd collects its object.
			m_Delegate = new LabelSAX( "label" );
		} else if( name.equals( "tick" ) ) {
			m_Delegate = new TickSAX( "tick" );
		} else { 
			super.doStart( name, attributes );
		}
	}


	protected void initAttributes( Attributes attributes )
	{	
		// The attribute may be absent, in which case getValue returns null and the axis location
		// is set to null.
		m_Axis.setAxisLocation( attributes.getValue(("axis-location")) );
		super.initAttributes( attributes );
	}


	protected void doEnd( String name )
	{
		// Label and tick are taken from the delegate created in doStart for the same name; any
		// other end tag is passed to the base class.
		if( name.equals("label") )
			m_Axis.setLabel( (Label)m_Delegate.getObject() );
		else if( name.equals("tick") )
			m_Axis.setTick( (Tick)m_Delegate.getObject() );
		else
			super.doEnd( name );
	}



}
