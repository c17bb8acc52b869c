package com.alvator.map.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * The FontSAXOut class handles SAX output of a Font object to an XML
 * stream.
 */
public class FontSAXOut implements IBeanSAXOut
{

	/**
	 * Get the XML tag name for the object output by this class
	 * @return String XML tag for the object this class handles
	 */
	public String getTagName()
	{
		return "font";
	}

	/**
	 * Output a IBean object as an XML stream through the specified SAX
	 * handler
	 *
	 * @param helper - SAX output helper
	 * @param anIBean - Base object implementing IBean
	 */
	public void output(ISAXOut helper, IBean anIBean)
	{
		// Any bean other than a Font throws ClassCastException.
		Font anObject = (Font)anIBean;
		AttributesImpl atts = new AttributesImpl();

		buildAttributes(anObject, atts);
		// Attributes go with startElement, so they are built first.
		helper.startElement(anIBean.getTagName(), atts);
		outputChild(helper, anObject);
		outputChildren(helper, anObject);
		helper.endElement(anIBean.getTagName());
	}

	/**
	 * Output a IBean object as an XML stream through the specified SAX
	 * handler
	 *
	 * @param helper - SAX output helper
	 * @param anIBean - Base object implementing IBean
	 * @param tagName - tag name to use for the element
	 */
	public void output(ISAXOut helper, IBean anIBean, String tagName)
	{
		Font anObject = (Font)anIBean;
		AttributesImpl atts = new AttributesImpl();

		buildAttributes(anObject, atts);
		// Writes under the caller's tag instead of "font".
		helper.startElement(tagName, atts);
		outputChild(helper, anObject);
		outputChildren(helper, anObject);
		helper.endElement(tagName);
	}

	/**************
	 * This method builds the attributes for this class
	 *
	 * @param anObject Font containing the data represented in the
	 *                 SAX stream
	 * @param atts Attributes to be filled in by this method
	 */
	public void buildAttributes(Font anObject,AttributesImpl atts)
	{
		String attrString;
		if((attrString = anObject.getFamily())!=null)
			atts.addAttribute("","font-family","font-family","CDATA",attrString);

		// Always written as "Yes" or "No", matching what FontSAX reads.
		atts.addAttribute("","font-bold","font-bold","CDATA",(anObject.isBold()?"Yes":"No"));

		atts.addAttribute("","font-italic","font-italic","CDATA",(anObject.isItalic()?"Yes":"No"));

		if((attrString = anObject.getColor())!=null)
			atts.addAttribute("","font-color","font-color","CDATA",attrString);

		// The stored int is written as-is, so a size read from "10pt" is written back as "200".
		atts.addAttribute("","font-size","font-size","CDATA",Integer.toString(anObject.getSize()));

	}
	/**************
	 * This method builds the contained children objects for this class
	 *
	 * @param helper ISAXOut to receive the SAX stream
	 * @param anObject Font containing the data represented in the
	 *                 SAX stream
	 */
	public void outputChild(ISAXOut helper, Font anObject)
	{
	}

	/**************
	 * This method outputs the children objects for this class
	 * 
	 * @param helper ISAXOut to receive the SAX stream
	 * @param anObject Font containing the data represented in the
	 *                 SAX stream
	 */
	public void outputChildren(ISAXOut helper, Font anObject)
	{
	}

}
