/*
 * Writes a Label as one element holding a font child followed by the label text, the form that
 * LabelSAX parses.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class LabelSAXOut implements IBeanSAXOut
{
	public String getTagName()
	{
		return "label";
	}
	public void output(ISAXOut out, IBean obj)
	{
		Label ref = (Label) obj;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(ref, atts);
		out.startElement(obj.getTagName(), atts);
		outputChild(out, ref);
		outputChildren(out, ref);
		// The text is written after the font child as character data, which LabelSAX collects by
		// appending.
		out.characters(ref.getText());
		out.endElement(obj.getTagName());
	}
	public void output(ISAXOut out, IBean obj, String tagName)
	{
		Label ref = (Label) obj;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(ref, atts);
		out.startElement(tagName, atts);
		outputChild(out, ref);
		outputChildren(out, ref);
		out.characters(ref.getText());
		out.endElement(tagName);
	}
	public void buildAttributes(Label ref, AttributesImpl atts)
	{
		// xml:space="preserve" marks the element's whitespace as significant, so leading and
		// trailing spaces in the text are meant to be kept.
		atts.addAttribute("http://www.w3.org/XML/1998/namespace", "space", "xml:space", "CDATA", "preserve");
	}
	public void outputChild(ISAXOut out, Label ref)
	{
		out.output(ref.getFont(), "font");
	}

	public void outputChildren(ISAXOut out, Label ref)
	{
	}

}
