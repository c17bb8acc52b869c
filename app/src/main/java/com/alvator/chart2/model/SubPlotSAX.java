/*
 * Builds a SubPlot from SAX events. The start of its own element fills the scalar settings. Nested
 * datascope, category and xy elements are parsed by child delegates, and each finished object is
 * attached when its element ends. The element name is configurable, so the same parser can read a
 * sub-plot stored under another tag.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.DataScope;
import com.alvator.report2.raw.model.DataScopeSAX;
import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class SubPlotSAX extends BasicSAXDelegate {	
	protected SubPlot m_SubPlot;
	private String m_Tag;
	
    public SubPlotSAX() {
		this("sub-plot");
    }// SubPlotSAX
    
    public SubPlotSAX(String tag) {
    	m_Tag = tag;
    	setSubPlot(new SubPlot());
    }// SubPlotSAX
    
    public String getTag() {
		return m_Tag;
	}
		
	protected void setSubPlot( SubPlot subPlot ) {
		m_SubPlot = subPlot;
	}
	
	public Object getObject() {
		return m_SubPlot;
	}
	
	protected void doStart( String name, Attributes attributes ) {
		// Only the first element carrying this parser's tag, seen before the attributes flag is
		// set, is read as the sub-plot itself. Any other name either starts a child delegate or
		// goes to the base class.
		if( !m_AttributesInitialized && name.equals(m_Tag))	{
			initAttributes(attributes);
		} else if( name.equals( "datascope" )) {
			m_Delegate = new DataScopeSAX("datascope");
		} else if( name.equals( "category" )) {
			m_Delegate = new CategoryTypeSAX("category");
		} else if( name.equals( "xy" )) {
			m_Delegate = new XYTypeSAX("xy");
		} else {
			super.doStart( name, attributes );
		}
	}
	
	/**
	 * An absent string attribute stores null, which replaces constructor defaults such as
	 * top_or_left. An absent weight or hidden attribute keeps the default. A non-numeric weight
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	protected void initAttributes( Attributes attributes ) {
		m_SubPlot.setCategory(attributes.getValue("category"));
		m_SubPlot.setType(attributes.getValue("type"));
		m_SubPlot.setAxisLocation(attributes.getValue("axis-location"));
		m_SubPlot.setName(attributes.getValue("name"));
		String value = attributes.getValue("weight");
		if( value != null ) 
			m_SubPlot.setWeight(Integer.valueOf(value));
		value = attributes.getValue("hidden");
		if( value != null )
			m_SubPlot.setEnabled("Yes".equals(value));
		super.initAttributes(attributes);
	}
	
	protected void doEnd( String name ) {
		if( name.equals( "datascope" )) {
			m_SubPlot.setDataScope((DataScope) m_Delegate.getObject());
		}
		else if( name.equals( "category" )) {
			m_SubPlot.setChartType((ChartType) m_Delegate.getObject());
		}
		else if( name.equals( "xy" )) {
			m_SubPlot.setChartType((ChartType) m_Delegate.getObject());
		}
		else {
			super.doEnd( name );
		}
		
	}

} // SubPlotSAX
