/*
 * Writes an IntervalMarker as SAX events: one element whose attributes carry the scalar settings,
 * followed by outline-stroke, stroke and label child elements. These use the names that
 * IntervalMarkerSAX reads back. Both output methods follow the same order; one takes the tag from
 * the object, the other from the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class IntervalMarkerSAXOut extends AbstractUiSAXOut
{

	public String getTagName()
	{
		return "interval-marker";
	}
	public void output(ISAXOut out, IBean obj)
	{
		IntervalMarker ref = (IntervalMarker) obj;
		AttributesImpl atts = new AttributesImpl();
		// Attributes must be complete before startElement, since SAX passes them along with the
		// start event.
		buildAttributes(ref, atts);
		out.startElement(obj.getTagName(), atts);
		outputChild(out, ref);
		outputChildren(out, ref);
		out.endElement(obj.getTagName());
	}
	public void output(ISAXOut out, IBean obj, String tagName)
	{
		IntervalMarker ref = (IntervalMarker) obj;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(ref, atts);
		out.startElement(tagName, atts);
		outputChild(out, ref);
		outputChildren(out, ref);
		out.endElement(tagName);
	}
	public void buildAttributes(IntervalMarker ref, AttributesImpl atts)
	{
		String tmp;
		tmp = ref.getOutLinePaint();
		// A null paint or anchor is omitted, which the reader turns back into null; alpha, start,
		// end and enabled are always written, the flag as Yes or No.
		if(tmp != null) atts.addAttribute("", "outline-paint", "outline-paint", "CDATA", tmp);
		tmp = ref.getPaint();
		if(tmp != null) atts.addAttribute("", "paint", "paint", "CDATA", tmp);
		atts.addAttribute("", "alpha", "alpha", "CDATA", Float.toString(ref.getAlpha()));
		tmp = ref.getLabelAnchor();
		if(tmp != null) atts.addAttribute("", "label-anchor", "label-anchor", "CDATA", tmp);
		atts.addAttribute("", "start", "start", "CDATA", Float.toString(ref.getStart()));
		atts.addAttribute("", "end", "end", "CDATA", Float.toString(ref.getEnd()));
		atts.addAttribute("", "enabled", "enabled", "CDATA", ref.isEnabled() ? "Yes" : "No");
		super.buildAttributes(ref, atts);
	}
	public void outputChild(ISAXOut out, IntervalMarker ref)
	{
		// Base children come first, then the three child elements in fixed order.
		super.outputChild(out, ref);
		out.output(ref.getOutLineStroke(), "outline-stroke");
		out.output(ref.getStroke(), "stroke");
		out.output(ref.getLabel(), "label");
	}

	public void outputChildren(ISAXOut out, IntervalMarker ref)
	{
		super.outputChildren(out, ref);
	}

}
