/*
 * Builds a Tick from SAX events. Its own start element sets the scalar settings. Nested font,
 * format and swf-format elements are parsed by child delegates, and each result is stored when its
 * element ends.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class TickSAX extends BasicSAXDelegate {	
	protected Tick m_Tick;
	private String m_Tag;
	
    public TickSAX() {
		this("tick");
    }// TickSAX
    
    public TickSAX(String tag) {
    	m_Tag = tag;
    	setTick(new Tick());
    }// TickSAX
    
    public String getTag() {
		return m_Tag;
	}
		
	protected void setTick( Tick tick ) {
		m_Tick = tick;
	}
	
	public Object getObject() {
		return m_Tick;
	}
	
	protected void doStart( String name, Attributes attributes ) {
		// Only the first element with this parser's tag, seen before the attributes flag is set,
		// is read as the tick itself.
		if( !m_AttributesInitialized && name.equals(m_Tag))	{
			initAttributes(attributes);
		} else if( name.equals( "font" )) {
			m_Delegate = new FontSAX("font");
		} else if( name.equals( "format" )) {
			m_Delegate = new FormatSAX("format");
		} else if( name.equals( "swf-format" )) {
			m_Delegate = new SWFFormatSAX("swf-format");
		} else {
			super.doStart( name, attributes );
		}
	}
	
	protected void initAttributes( Attributes attributes ) {
	String value;
		value = attributes.getValue("show-tick-marks");
		if( value != null )
			m_Tick.setTickMarkVisible("Yes".equals(value));
		// Parsed with Double.parseDouble, so "45" gives 45.0 and a non-numeric value throws
		// NumberFormatException. An absent attribute keeps 0.0.
		value = attributes.getValue("label-angle");
		if( value != null )
			m_Tick.setLabelAngle(Double.parseDouble(value));
		value = attributes.getValue("label-rotation");
		// This attribute has no null check, unlike the other two, so a missing label-rotation
		// replaces the default up with null.
		m_Tick.setLabelRotation(value);
		super.initAttributes(attributes);
	}
	
	protected void doEnd( String name ) {
		if( name.equals( "font" )) {
			m_Tick.setFont((Font) m_Delegate.getObject());
		}
		else if( name.equals( "format" )) {
			// Both format and swf-format fill the one format field, so whichever ends last is
			// kept.
			m_Tick.setFormat((AbstractFormat) m_Delegate.getObject());
		}
		else if( name.equals( "swf-format" )) {
			m_Tick.setFormat((AbstractFormat) m_Delegate.getObject());
		}
		else {
			super.doEnd( name );
		}
		
	}

} // TickSAX
