/*
 * Writes a CategoryUi as SAX events in the form CategoryUiSAX reads: the two gridline flags as
 * "Yes"/"No" attributes, the opening element, its single children, then the closing element. Each
 * output overload builds attributes before starting the element, because the start event carries
 * them. One overload takes the element name from the bean, the other from the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class
	CategoryUiSAXOut
extends
	AbstractUiSAXOut
{
	/*
	 * Returns scheme name
	 */
	public String
	getTagName(
	)
	{
		return "category-ui";
	}

	public void
	output(
		ISAXOut
			saxOut,
		IBean
			bean
	)
	{
		CategoryUi
			categoryUi = (CategoryUi) bean;
		AttributesImpl
			attrs = new AttributesImpl(
			);
		buildAttributes(
			categoryUi,
			attrs
		);
		saxOut.startElement(
			bean.getTagName(),
			attrs
		);
		outputChild(
			saxOut,
			categoryUi
		);
		outputChildren(
			saxOut,
			categoryUi
		);
		saxOut.endElement(
			bean.getTagName()
		);
	}

	public void
	output(
		ISAXOut
			saxOut,
		IBean
			bean,
		String
			tagName
	)
	{
		CategoryUi
			categoryUi = (CategoryUi) bean;
		AttributesImpl
			attrs = new AttributesImpl(
			);
		buildAttributes(
			categoryUi,
			attrs
		);
		saxOut.startElement(
			tagName,
			attrs
		);
		outputChild(
			saxOut,
			categoryUi
		);
		outputChildren(
			saxOut,
			categoryUi
		);
		saxOut.endElement(
			tagName
		);
	}

	public void
	buildAttributes(
		CategoryUi
			categoryUi,
		AttributesImpl
			attrs
	)
	{
		// These attributes are added before the base class's, so they come first in the list.
		attrs.addAttribute(
			"",
			"domain-gridlines-visible",
			"domain-gridlines-visible",
			"CDATA",
			categoryUi.isDomainGridlinesVisible() ? "Yes" : "No"
		);
		attrs.addAttribute(
			"",
			"range-gridlines-visible",
			"range-gridlines-visible",
			"CDATA",
			categoryUi.isRangeGridlinesVisible() ? "Yes" : "No"
		);
		super.buildAttributes(
			categoryUi,
			attrs
		);
	}

	public void
	outputChild(
		ISAXOut
			saxOut,
		CategoryUi
			categoryUi
	)
	{
		super.outputChild(
			saxOut,
			categoryUi
		);
		// Each tag name here must match the name CategoryUiSAX checks in doStart and doEnd, or the
		// child would be passed to the base class when read back.
		saxOut.output(
			categoryUi.getKeyAxis(),
			"key-axis"
		);
		saxOut.output(
			categoryUi.getValueAxis(),
			"value-axis"
		);
		saxOut.output(
			categoryUi.getValue(),
			"value"
		);
		// The positions are written under "positive" and "negative", the names the parser maps to
		// the positive and negative fields.
		saxOut.output(
			categoryUi.getPositivePosition(),
			"positive"
		);
		saxOut.output(
			categoryUi.getNegativePosition(),
			"negative"
		);
	}

	public void
	outputChildren(
		ISAXOut
			saxOut,
		CategoryUi
			categoryUi
	)
	{
		// CategoryUi adds no repeating children, so this only forwards to the base.
		super.outputChildren(
			saxOut,
			categoryUi
		);
	}
}
