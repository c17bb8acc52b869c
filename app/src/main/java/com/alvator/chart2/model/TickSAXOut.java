/*
 * Writes a Tick as one element, with its settings as attributes and its font and format as nested
 * elements. The tag name comes from the bean or is given by the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TickSAXOut implements IBeanSAXOut {
	
	public TickSAXOut() {
	} // TickSAXOut
	
	public String getTagName() {
		return "tick";
	}
	
	public void output( ISAXOut saxOut, IBean object ) {
		Tick obj = (Tick) object;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes( obj, atts );
		saxOut.startElement(object.getTagName(), atts);
		outputChild(saxOut, obj);
		outputChildren(saxOut, obj);
		saxOut.endElement(object.getTagName());
	}
	
	public void output(ISAXOut saxOut, IBean object, String tagName) {
		Tick obj = (Tick) object;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(obj, atts);
		saxOut.startElement(tagName, atts);
		outputChild(saxOut, obj);
		outputChildren(saxOut, obj);
		saxOut.endElement(tagName);
	}

	public void buildAttributes( Tick obj, AttributesImpl atts ) {
		String att;
		// Visibility and angle are always written, the angle through Double.toString, so 0 becomes
		// "0.0". Rotation is skipped when null.
		atts.addAttribute("", "show-tick-marks", "show-tick-marks", "CDATA", obj.isTickMarkVisible() ? "Yes" : "No");
		double dbl = obj.getLabelAngle();
		atts.addAttribute("", "label-angle", "label-angle", "CDATA", Double.toString( dbl ));
		att = obj.getLabelRotation();
		if( att != null )
			atts.addAttribute("", "label-rotation", "label-rotation", "CDATA", att );
		
	}

	public void outputChild( ISAXOut saxOut, Tick obj ) {
		// The font goes out under the fixed name font, which TickSAX expects. The format uses its
		// own tag name, which TickSAX must see as format or swf-format to read it back.
		saxOut.output( obj.getFont(), "font");
		saxOut.output( obj.getFormat() );
	}

	/**
	 * Empty, but output still calls it after outputChild.
	 */
	public void outputChildren( ISAXOut saxOut, Tick obj ) {
	} // outputChildren

} // TickSAXOut
