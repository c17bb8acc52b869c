/*
 * Writes an SWFFormat as one XML element whose attributes are the format's properties, the
 * counterpart of the reader in SWFFormatSAX. Both output overloads build the attribute list, open
 * the element, write child content through outputChild and then outputChildren, and close it. They
 * differ only in whether the element name comes from the bean's getTagName or from the caller.
 * buildAttributes adds this class's attributes first and then lets the base class append its own.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class SWFFormatSAXOut
extends AbstractFormatSAXOut
{
	public String getTagName() {
		return "swf-format";
	}

	public void output(ISAXOut saxout, IBean bean) {
		SWFFormat swfFormat = (SWFFormat) bean;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(swfFormat, attributes);
		saxout.startElement(bean.getTagName(), attributes);
		outputChild(saxout, swfFormat);
		outputChildren(saxout, swfFormat);
		saxout.endElement(bean.getTagName());
	}

	/**
	 * Used when the element must carry a name other than the bean's own tag. The start and end
	 * tags both use elementName, so they always match.
	 */
	public void output(ISAXOut saxout, IBean bean, String elementName) {
		SWFFormat swfFormat = (SWFFormat) bean;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(swfFormat, attributes);
		saxout.startElement(elementName, attributes);
		outputChild(saxout, swfFormat);
		outputChildren(saxout, swfFormat);
		saxout.endElement(elementName);
	}

	public void buildAttributes(SWFFormat swfFormat, AttributesImpl attributes) {
		String attrName;
		String swPattern = swfFormat.getPattern();
		// String properties that are null are left out, so reading the element back leaves them
		// null again.
		if (swPattern != null) {
			attrName = "pattern";
			attributes.addAttribute("", attrName, attrName, "CDATA", swPattern);
		}
		String swDecimalSeparatorTo = swfFormat.getDecimalSeparatorTo();
		if (swDecimalSeparatorTo != null) {
			attrName = "decimal-separator-to";
			attributes.addAttribute("", attrName, attrName, "CDATA", swDecimalSeparatorTo);
		}
		// Precision is a primitive int and is always written as a plain number: a value read from
		// "12pt" as 240 is written back as "240".
		attrName = "precision";
		String swPrecision = Integer.toString(swfFormat.getPrecision());
		attributes.addAttribute("", attrName, attrName, "CDATA", swPrecision);
		String swRounding = swfFormat.getRounding();
		if (swRounding != null) {
			attrName = "rounding";
			attributes.addAttribute("", attrName, attrName, "CDATA", swRounding);
		}
		String swThousandsSeparatorTo = swfFormat.getThousandsSeparatorTo();
		if (swThousandsSeparatorTo != null) {
			attrName = "thousands-separator-to";
			attributes.addAttribute("", attrName, attrName, "CDATA", swThousandsSeparatorTo);
		}
		attrName = "use-thousands-separator";
		Boolean bUseThousandsSeparator = swfFormat.isUseThousandsSeparator();
		// Boolean flags are written as "Yes" or "No" only when they are set. The reader turns
		// "Yes" back into TRUE and anything else into FALSE.
		if (bUseThousandsSeparator != null) {
			attributes.addAttribute("", attrName, attrName, "CDATA", bUseThousandsSeparator.booleanValue() ? "Yes" : "No");
		}
		attrName = "use-negative-sign";
		Boolean bUseNegativeSign = swfFormat.isUseNegativeSign();
		if (bUseNegativeSign != null) {
			attributes.addAttribute("", attrName, attrName, "CDATA", bUseNegativeSign.booleanValue() ? "Yes" : "No");
		}
		String swAlignSymbol = swfFormat.getAlignSymbol();
		if (swAlignSymbol != null) {
			attrName = "align-symbol";
			attributes.addAttribute("", attrName, attrName, "CDATA", swAlignSymbol);
		}
		String swCurrencySymbol = swfFormat.getCurrencySymbol();
		if (swCurrencySymbol != null) {
			attrName = "currency-symbol";
			attributes.addAttribute("", attrName, attrName, "CDATA", swCurrencySymbol);
		}
		super.buildAttributes(swfFormat, attributes);
	}

	public void outputChild(ISAXOut saxout, SWFFormat swfFormat) {
		super.outputChild(saxout, swfFormat);
	}

	public void outputChildren(ISAXOut saxout, SWFFormat swfFormat) {
		super.outputChildren(saxout, swfFormat);
	}
}
