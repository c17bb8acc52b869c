/*
 * Writes an RTF back as SAX events in the form RTFSAX reads. Only locally set show-as-image and
 * image-resolution values become attributes, and the control source becomes a nested
 * control-source element. RawElementSAXOut adds the inherited attributes and children. The two
 * output methods differ only in whether the tag comes from the bean or the caller.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class RTFSAXOut extends RawElementSAXOut {

	public String getTagName() {
		return "rtf";
	}

	public void output(ISAXOut ao, IBean bean)  {
		RTF table = (RTF)bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(table,attrs);
		ao.startElement(bean.getTagName(), attrs);
		outputChild(ao,table);
		outputChildren(ao,table);
		ao.endElement(bean.getTagName());
	}

	public void output(ISAXOut ao, IBean bean, String tag)  {
		RTF table = (RTF)bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(table,attrs);
		ao.startElement(tag,attrs);
		outputChild(ao,table);
		outputChildren(ao,table);
		ao.endElement(tag);
	}

	public void buildAttributes(RTF table, AttributesImpl attrs) {
		String name;

		name = "show-as-image";
		// RTF.getIndexOffset() + 1 - 1 is local slot 0; reading the local value keeps defaults out
		// of the output.
		Boolean showAsImage = (Boolean) table.getLocalPropertyValue(RTF.getIndexOffset() + 1 - 1) ;
		if (showAsImage != null) {
			attrs.addAttribute("",name,name,"CDATA",showAsImage.booleanValue() ? "Yes" : "No");
		}

		name = "image-resolution";
		Integer imageResolution = (Integer) table.getLocalPropertyValue(RTF.getIndexOffset() + 2 - 1) ;
		if (imageResolution != null) {
		    attrs.addAttribute("",name,name,"CDATA",imageResolution.toString());
		}

		super.buildAttributes(table, attrs);
	}

	public void outputChild(ISAXOut ao, RTF table) {
		super.outputChild(ao,table);
		IBean child = null;

		// Slot 2 holds the control source, written after the superclass's own child output.
		child = (IBean) table.getLocalPropertyValue(RTF.getIndexOffset() + 3 - 1);
		if (child != null) 
			ao.output(child, "control-source");

	}
	public void outputChildren(ISAXOut ao, RTF table) {
		super.outputChildren(ao,table);
	}
}
