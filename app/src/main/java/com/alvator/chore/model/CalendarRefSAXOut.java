/*
 * Writes a CalendarRef as one SAX element whose only content is an optional calendar attribute.
 * Both output overloads build the attributes first, since they are passed to startElement, and
 * then call the two child hooks before closing the element. One overload uses the bean's own tag
 * and the other uses a tag the caller gives.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * CalendarRefSAXOut.java
 *
 */


public class CalendarRefSAXOut implements IBeanSAXOut
{
	public String getTagName()
	{
		return "calendar-ref";
	}

	public void output(ISAXOut out, IBean input)
	{
		CalendarRef bean = (CalendarRef)input;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(bean,attrs);
		out.startElement(input.getTagName(),attrs);

			outputChild(out,bean);
			outputChildren(out,bean);

		out.endElement(input.getTagName());
	}

	public void output(ISAXOut out, IBean input, String tagName)
	{
		CalendarRef bean = (CalendarRef)input;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(bean,attrs);
		out.startElement(tagName,attrs);

			outputChild(out,bean);
			outputChildren(out,bean);

		out.endElement(tagName);
	}

	public void buildAttributes(CalendarRef bean, AttributesImpl attrs)
	{
		String v;

		v = bean.getCalendar();
		// A null calendar leaves the attribute out entirely rather than writing an empty value.
		if (v != null)
			attrs.addAttribute("", "calendar", "calendar", "CDATA", v);

	}

	/**
	 * Both hooks are empty, so a calendar-ref element never gets nested content.
	 */
	public void outputChild(ISAXOut out, CalendarRef bean)
	{
	}

	public void outputChildren(ISAXOut out, CalendarRef bean)
	{
	}

}
