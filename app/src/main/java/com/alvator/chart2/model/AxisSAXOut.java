/*
 * Writes an Axis bean as one element. buildAttributes supplies an optional axis-location
 * attribute, and outputChild then adds label and tick children; outputChildren adds nothing. The
 * two output overloads differ only in the element name, which comes either from the bean's own tag
 * name or from the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class AxisSAXOut implements IBeanSAXOut
{

	public String getTagName()
	{
		// Both accepted element names are joined by a bar, matching the key-axis and value-axis
		// names that AxisSAX reads.
		return "key-axis|value-axis";
	}


	public void output( ISAXOut out, IBean object )
	{		
		Axis axis = (Axis)object;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes( axis, attrs );			
		out.startElement( object.getTagName(), attrs );
		outputChild( out, axis );		
		outputChildren( out, axis );		
		out.endElement( object.getTagName() );
	}

	
	public void output( ISAXOut out, IBean object, String tag )
	{		
		Axis axis = (Axis)object;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes( axis, attrs );
		out.startElement( tag, attrs );
		outputChild( out, axis );
		outputChildren( out, axis );		
		out.endElement( tag );		
	}


	public void buildAttributes( Axis axis, AttributesImpl attrs )
	{
		String attr = axis.getAxisLocation();
		// A null location adds no attribute, so the element is written without axis-location.
		if( attr != null )
			attrs.addAttribute( "", "axis-location", "axis-location", "CDATA", attr );
	}

	
	public void outputChild( ISAXOut out, Axis axis )
	{
		out.output( axis.getLabel(), "label" );
		out.output( axis.getTick(),  "tick"  );	
	}

	
	public void outputChildren( ISAXOut out, Axis axis )
	{
		
	}
	
}
