/*
 * Writes an Image as an XML element: attributes taken from the locally set properties, then a
 * control-source child, a script child and the superclass's children. The two output methods
 * differ only in whether the element name comes from the bean or from the caller.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ImageSAXOut extends RawElementSAXOut {
	public String getTagName() {
		return "image";
	}

	public void output(ISAXOut pOut,IBean pBean) {
		Image lImage = (Image)pBean;
		AttributesImpl lAttributes = new AttributesImpl();
		buildAttributes(lImage,lAttributes);
		pOut.startElement(pBean.getTagName(),lAttributes);
		outputChild(pOut,lImage);
		outputChildren(pOut,lImage);
		pOut.endElement(pBean.getTagName());
	}

	/**
	 * Same sequence as the method above, but the start and end tags use the caller's pTag instead
	 * of the bean's tag name.
	 */
	public void output(ISAXOut pOut,IBean pBean,String pTag) {
		Image lImage = (Image)pBean;
		AttributesImpl lAttributes = new AttributesImpl();
		buildAttributes(lImage,lAttributes);
		pOut.startElement(pTag,lAttributes);
		outputChild(pOut,lImage);
		outputChildren(pOut,lImage);
		pOut.endElement(pTag);
	}

	/**
	 * Reads raw local values, so style-derived defaults are never written and still apply when the
	 * file is read back in.
	 */
	public void buildAttributes(Image pImage,AttributesImpl pAttributes) {
		String lAttributeName;
		String lPropertyValue;
		// Offset + 2 - 1 is the URL slot, position 1 in Image's name list; the following blocks
		// step through positions 2 to 6 in the same way.
		lPropertyValue = (String)pImage.getLocalPropertyValue(Image.getIndexOffset() + 2 - 1);
		if (lPropertyValue != null) {
			lAttributeName = "url";
			pAttributes.addAttribute("",lAttributeName,lAttributeName,"CDATA",lPropertyValue);
		}
		lPropertyValue = (String)pImage.getLocalPropertyValue(Image.getIndexOffset() + 3 - 1);
		if (lPropertyValue != null) {
			lAttributeName = "url-description";
			pAttributes.addAttribute("",lAttributeName,lAttributeName,"CDATA",lPropertyValue);
		}
		lPropertyValue = (String)pImage.getLocalPropertyValue(Image.getIndexOffset() + 4 - 1);
		if (lPropertyValue != null) {
			lAttributeName = "url-target";
			pAttributes.addAttribute("",lAttributeName,lAttributeName,"CDATA",lPropertyValue);
		}
		lPropertyValue = (String)pImage.getLocalPropertyValue(Image.getIndexOffset() + 5 - 1);
		if (lPropertyValue != null) {
			lAttributeName = "size-mode";
			pAttributes.addAttribute("",lAttributeName,lAttributeName,"CDATA",lPropertyValue);
		}
		lPropertyValue = (String)pImage.getLocalPropertyValue(Image.getIndexOffset() + 6 - 1);
		if (lPropertyValue != null) {
			lAttributeName = "horizontal-align";
			pAttributes.addAttribute("",lAttributeName,lAttributeName,"CDATA",lPropertyValue);
		}
		lPropertyValue = (String)pImage.getLocalPropertyValue(Image.getIndexOffset() + 7 - 1);
		if (lPropertyValue != null) {
			lAttributeName = "vertical-align";
			pAttributes.addAttribute("",lAttributeName,lAttributeName,"CDATA",lPropertyValue);
		}
		super.buildAttributes(pImage,pAttributes);
	}

	/**
	 * The control source is written only when set locally, while the script is passed to the
	 * output even when it is null.
	 */
	public void outputChild(ISAXOut pOut,Image pImage) {
		super.outputChild(pOut,pImage);
		IBean lBean;
		lBean = (IBean)pImage.getLocalPropertyValue(Image.getIndexOffset() + 1 - 1);
		if (lBean != null) {
			pOut.output(lBean,"control-source");
		}
		pOut.output(pImage.getScript(),"script");
	}

	/**
	 * Hands everything on to the superclass.
	 */
	public void outputChildren(ISAXOut pOut,Image pImage) {
		super.outputChildren(pOut,pImage);
	}
}
