/*
 * Builds a Title from SAX events. Its own start element sets the anchor. Nested font and
 * control-source elements are parsed by child delegates, and each object replaces the default when
 * its element ends.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;
import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class TitleSAX extends BasicSAXDelegate {	
	protected Title m_Title;
	private String m_Tag;
	
    public TitleSAX() {
		this("title");
    }// TitleSAX
    
    public TitleSAX(String tag) {
    	m_Tag = tag;
    	setTitle(new Title());
    }// TitleSAX
    
    public String getTag() {
		return m_Tag;
	}
		
	protected void setTitle( Title title ) {
		m_Title = title;
	}
	
	public Object getObject() {
		return m_Title;
	}
	
	protected void doStart( String name, Attributes attributes ) {
		// Only the first element with this parser's tag, seen before the attributes flag is set,
		// is read as the title itself.
		if( !m_AttributesInitialized && name.equals(m_Tag))	{
			initAttributes(attributes);
		} else if( name.equals( "font" )) {
			m_Delegate = new FontSAX("font");
		} else if( name.equals( "control-source" )) {
			m_Delegate = new ControlSourceSAX("control-source");
		} else {
			super.doStart( name, attributes );
		}
	}
	
	protected void initAttributes( Attributes attributes ) {
	String value;
		value = attributes.getValue("anchor");
		// Stored without a null check, so a title element with no anchor attribute ends up with a
		// null anchor instead of North.
		m_Title.setAnchor(value);
		super.initAttributes(attributes);
	}
	
	protected void doEnd( String name ) {
		if( name.equals( "font" )) {
			m_Title.setFont((Font) m_Delegate.getObject());
		}
		else if( name.equals( "control-source" )) {
			// Replaces the Literal control source built by the Title constructor with the parsed
			// one.
			m_Title.setControlSource((ControlSource) m_Delegate.getObject());
		}
		else {
			super.doEnd( name );
		}
		
	}

} // TitleSAX
