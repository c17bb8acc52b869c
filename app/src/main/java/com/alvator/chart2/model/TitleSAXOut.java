/*
 * Writes a Title as one element, with an optional anchor attribute and its font and control source
 * as nested elements. The tag name comes from the bean or is supplied by the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TitleSAXOut implements IBeanSAXOut {
	
	public TitleSAXOut() {
	} // TitleSAXOut
	
	public String getTagName() {
		return "title";
	}
	
	public void output( ISAXOut saxOut, IBean object ) {
		Title obj = (Title) object;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes( obj, atts );
		saxOut.startElement(object.getTagName(), atts);
		outputChild(saxOut, obj);
		outputChildren(saxOut, obj);
		saxOut.endElement(object.getTagName());
	}
	
	public void output(ISAXOut saxOut, IBean object, String tagName) {
		Title obj = (Title) object;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(obj, atts);
		saxOut.startElement(tagName, atts);
		outputChild(saxOut, obj);
		outputChildren(saxOut, obj);
		saxOut.endElement(tagName);
	}

	public void buildAttributes( Title obj, AttributesImpl atts ) {
		String att;
		att = obj.getAnchor();
		// A null anchor is left out, so reading the element back through TitleSAX also yields a
		// null anchor.
		if( att != null )
			atts.addAttribute("", "anchor", "anchor", "CDATA", att );
		
	}

	public void outputChild( ISAXOut saxOut, Title obj ) {
		// Both children use the fixed names font and control-source, which match the names
		// TitleSAX dispatches on.
		saxOut.output( obj.getFont(), "font");
		saxOut.output( obj.getControlSource(), "control-source");
	}

	/**
	 * Empty, but output still calls it after outputChild.
	 */
	public void outputChildren( ISAXOut saxOut, Title obj ) {
	} // outputChildren

} // TitleSAXOut
