/*
 * Writes a BubbleType as one element. ChartTypeSAXOut supplies the attributes and inherited
 * children, then five child elements follow in a fixed order: the four control sources and then
 * the bubble UI. The two output overloads differ only in whether the element name comes from the
 * bean or from the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * IBeanSAXOut for BubbleType object.
 */
public class BubbleTypeSAXOut extends ChartTypeSAXOut
{

	public String getTagName()
	{
		return "bubble";
	}


	public void output( ISAXOut out, IBean object )
	{		
    BubbleType type = (BubbleType)object;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes( type, attrs );			
		out.startElement( object.getTagName(), attrs );
			outputChild( out, type );		
			outputChildren( out, type );		
		out.endElement( object.getTagName() );
	}

	
	public void output( ISAXOut out, IBean object, String tag )
	{		
    BubbleType type = (BubbleType)object;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes( type, attrs );
		out.startElement( tag, attrs );
			outputChild( out, type );
			outputChildren( out, type );		
		out.endElement( tag );		
	}


	public void buildAttributes( BubbleType type, AttributesImpl attrs )
	{
		super.buildAttributes( type, attrs );
	}

	
	public void outputChild( ISAXOut out, BubbleType type )
	{
		// Inherited children are written before the bubble-specific ones, so they come first
		// inside the element.
		super.outputChild( out, type );
		out.output( type.getGroupOnSource(),	 "group-on-source" );		
		out.output( type.getXSource(),	 "x-source" );		
		out.output( type.getYSource(),	 "y-source" );		
		out.output( type.getZSource(),	 "z-source" );	
		out.output( type.getBubbleUi(),	 "bubble-ui" );		
	}

	
	public void outputChildren( ISAXOut out, BubbleType type )
	{
		super.outputChildren( out, type );
	}
}
