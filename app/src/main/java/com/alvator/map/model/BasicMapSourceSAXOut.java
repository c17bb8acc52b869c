package com.alvator.map.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * The BasicMapSourceSAXOut class handles SAX output of a BasicMapSource object
 * to an XML stream.
 */
public class BasicMapSourceSAXOut extends MapSourceSAXOut
{

	/**
	 * Get the XML tag name for the object output by this class
	 * @return String XML tag for the object this class handles
	 */
	public String getTagName()
	{
		return "basic-mapsource";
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
		// Throws ClassCastException if given any bean other than a BasicMapSource.
		BasicMapSource anObject = (BasicMapSource)anIBean;
		AttributesImpl atts = new AttributesImpl();

		// Attributes must be complete before startElement, since they are sent with it.
		buildAttributes(anObject, atts);
		// Uses the bean's own tag, so a subclass keeps its tag name.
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
		BasicMapSource anObject = (BasicMapSource)anIBean;
		AttributesImpl atts = new AttributesImpl();

		buildAttributes(anObject, atts);
		// Same as the other output, but under the caller's tag so the element can be written with
		// a different name.
		helper.startElement(tagName, atts);
		outputChild(helper, anObject);
		outputChildren(helper, anObject);
		helper.endElement(tagName);
	}

	/**************
	 * This method builds the attributes for this class
	 *
	 * @param anObject BasicMapSource containing the data represented in the
	 *                 SAX stream
	 * @param atts Attributes to be filled in by this method
	 */
	public void buildAttributes(BasicMapSource anObject,AttributesImpl atts)
	{
		String attrString;
		// A null url is omitted, so reading it back gives null again.
		if((attrString = anObject.getURL())!=null)
			atts.addAttribute("","url","url","CDATA",attrString);

		// The url comes first, then the MapSource attributes are appended.
		super.buildAttributes(anObject, atts);

	}
	/**************
	 * This method builds the contained children objects for this class
	 *
	 * @param helper ISAXOut to receive the SAX stream
	 * @param anObject BasicMapSource containing the data represented in the
	 *                 SAX stream
	 */
	public void outputChild(ISAXOut helper, BasicMapSource anObject)
	{
		super.outputChild(helper,anObject);
	}

	/**************
	 * This method delegates output of children objects for this class
	 * 
	 * @param helper ISAXOut to receive the SAX stream
	 * @param anObject BasicMapSource containing the data represented in the
	 *                 SAX stream
	 */
	public void outputChildren(ISAXOut helper, BasicMapSource anObject)
	{
		super.outputChildren(helper,anObject);
	}

}
