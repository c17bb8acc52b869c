package com.alvator.map.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * The DSMapSourceSAXOut class handles SAX output of a DSMapSource object
 * to an XML stream.
 */
public class DSMapSourceSAXOut extends MapSourceSAXOut
{

	/**
	 * Get the XML tag name for the object output by this class
	 * @return String XML tag for the object this class handles
	 */
	public String getTagName()
	{
		return "ds-mapsource";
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
		// Any bean other than a DSMapSource throws ClassCastException.
		DSMapSource anObject = (DSMapSource)anIBean;
		AttributesImpl atts = new AttributesImpl();

		// Attributes are built before startElement, which carries them.
		buildAttributes(anObject, atts);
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
		DSMapSource anObject = (DSMapSource)anIBean;
		AttributesImpl atts = new AttributesImpl();

		buildAttributes(anObject, atts);
		// Writes under the caller's tag instead of the bean's own.
		helper.startElement(tagName, atts);
		outputChild(helper, anObject);
		outputChildren(helper, anObject);
		helper.endElement(tagName);
	}

	/**************
	 * This method builds the attributes for this class
	 *
	 * @param anObject DSMapSource containing the data represented in the
	 *                 SAX stream
	 * @param atts Attributes to be filled in by this method
	 */
	public void buildAttributes(DSMapSource anObject,AttributesImpl atts)
	{
		String attrString;
		// A null url is omitted so it reads back as null.
		if((attrString = anObject.getURL())!=null)
			atts.addAttribute("","url","url","CDATA",attrString);

		// The url comes first, then the MapSource attributes.
		super.buildAttributes(anObject, atts);

	}
	/**************
	 * This method builds the contained children objects for this class
	 *
	 * @param helper ISAXOut to receive the SAX stream
	 * @param anObject DSMapSource containing the data represented in the
	 *                 SAX stream
	 */
	public void outputChild(ISAXOut helper, DSMapSource anObject)
	{
		super.outputChild(helper,anObject);
	}

	/**************
	 * This method delegates output of children objects for this class
	 * 
	 * @param helper ISAXOut to receive the SAX stream
	 * @param anObject DSMapSource containing the data represented in the
	 *                 SAX stream
	 */
	public void outputChildren(ISAXOut helper, DSMapSource anObject)
	{
		super.outputChildren(helper,anObject);
	}

}
