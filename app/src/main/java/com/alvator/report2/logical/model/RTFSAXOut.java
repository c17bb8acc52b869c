package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * This class is the seriailzer for the RTF logical model element.
 */
public class RTFSAXOut extends LogicalElementSAXOut
{
	public String getTagName()
	{
		return "rtf";
	}

	/**
	 * The text is written after the children, so on read-back it is collected as this element's
	 * character data.
	 */
	public void output(ISAXOut saxOut, IBean b)
	{
		RTF localROld = (RTF)b;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(localROld, attrs);
		saxOut.startElement(b.getTagName(), attrs);

		outputChild(saxOut, localROld);

		outputChildren(saxOut, localROld);
		saxOut.characters( localROld.getText() );
		saxOut.endElement(b.getTagName());
	}

	/**
	 * Same as output, except the element name comes from forcedTag, which is used for both the
	 * start and end tags.
	 */
	public void output(ISAXOut saxOut, IBean b, String forcedTag)
	{
		RTF localROld = (RTF)b;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(localROld, attrs);
		saxOut.startElement(forcedTag, attrs);

		// need to call outputChild() to deal with logical model elements
		outputChild(saxOut, localROld);
		outputChildren(saxOut, localROld);

		saxOut.characters( localROld.getText() );
		saxOut.endElement(forcedTag);
	}

	public void buildAttributes(RTF localROld, AttributesImpl attrs)
	{
		// keep the whitespace of the text content as is
		attrs.addAttribute("http://www.w3.org/XML/1998/namespace", "space", "xml:space", "CDATA", "preserve");

		attrs.addAttribute("", 
			"Show_As_Image", 
			"Show_As_Image", 
			"CDATA", localROld.isShowAsImage()?"Yes":"No");

		super.buildAttributes(localROld, attrs);
	}

	public void outputChild(ISAXOut saxOut, RTF localROld)
	{
		// output the child-bean that it it-self may have
		super.outputChild(saxOut, localROld);
	}

	public void outputChildren(ISAXOut saxOut, RTF localROld)
	{
		super.outputChildren(saxOut, localROld);
	}
}
