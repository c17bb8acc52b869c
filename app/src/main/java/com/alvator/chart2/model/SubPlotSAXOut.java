/*
 * Writes a SubPlot as one element. Its non-null settings become attributes, and the data scope and
 * chart type are written as nested elements between the start and end tags. The two output methods
 * differ only in whether the tag name comes from the bean or from the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class SubPlotSAXOut implements IBeanSAXOut {
	
	public SubPlotSAXOut() {
	} // SubPlotSAXOut
	
	public String getTagName() {
		return "sub-plot";
	}
	
	public void output( ISAXOut saxOut, IBean object ) {
		SubPlot obj = (SubPlot) object;
		AttributesImpl atts = new AttributesImpl();
		// Attributes are collected first because startElement takes them together with the element
		// name.
		buildAttributes( obj, atts );
		saxOut.startElement(object.getTagName(), atts);
		outputChild(saxOut, obj);
		outputChildren(saxOut, obj);
		saxOut.endElement(object.getTagName());
	}
	
	public void output(ISAXOut saxOut, IBean object, String tagName) {
		SubPlot obj = (SubPlot) object;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(obj, atts);
		saxOut.startElement(tagName, atts);
		outputChild(saxOut, obj);
		outputChildren(saxOut, obj);
		saxOut.endElement(tagName);
	}

	/**
	 * Each null setting is left out, while hidden is always written. A weight of 3, for example,
	 * becomes the text "3".
	 */
	public void buildAttributes( SubPlot obj, AttributesImpl atts ) {
		String att;
		att = obj.getCategory();
		if( att != null )
			atts.addAttribute("", "category", "category", "CDATA", att );
		
		att = obj.getType();
		if( att != null )
			atts.addAttribute("", "type", "type", "CDATA", att );
		
		att = obj.getAxisLocation();
		if( att != null )
			atts.addAttribute("", "axis-location", "axis-location", "CDATA", att );
		
		att = obj.getName();
		if( att != null )
			atts.addAttribute("", "name", "name", "CDATA", att );
		
		Integer inte = obj.getWeight();
		if( inte != null )
			atts.addAttribute("", "weight", "weight", "CDATA", inte.toString() );
		
		atts.addAttribute("", "hidden", "hidden", "CDATA", obj.isEnabled() ? "Yes" : "No");
		
	}

	public void outputChild( ISAXOut saxOut, SubPlot obj ) {
		// The data scope is written under the fixed name datascope, which is the name SubPlotSAX
		// listens for. The chart type goes out under whatever tag name that bean reports.
		saxOut.output( obj.getDataScope(), "datascope");
		saxOut.output( obj.getChartType() );		
	}

	/**
	 * Empty here, but output still calls it after outputChild.
	 */
	public void outputChildren( ISAXOut saxOut, SubPlot obj ) {
	} // outputChildren

} // SubPlotSAXOut
