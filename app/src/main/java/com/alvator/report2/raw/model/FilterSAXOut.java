/*
 * Writes a Filter bean as one XML element: it builds the attributes, opens the element, runs the
 * two child hooks, writes the filter text as character data and closes the element. The two output
 * overloads differ only in the element name, which comes either from the bean's tag name or from
 * the caller. The attribute names and the Yes/No spelling of "enabled" match what FilterSAX reads
 * back.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import javax.xml.XMLConstants;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Converts the object structure into its textual representation
 */
public class FilterSAXOut implements IBeanSAXOut
{
	public String getTagName() { return "filter"; }
	@Override
	public void output(ISAXOut isaxout, IBean ielx)
	{
		// The cast assumes the caller passes a Filter; any other IBean throws ClassCastException
		// here.
		Filter filter = (Filter) ielx;

		AttributesImpl atts = new AttributesImpl();

		buildAttributes(filter, atts);

		isaxout.startElement(ielx.getTagName(), atts);

		outputChild(isaxout, filter);
		outputChildren(isaxout, filter);

		String value = filter.getText();

		// The text is written after both child hooks, so any nested output they produce comes
		// before it inside the element.
		isaxout.characters(value);

		isaxout.endElement(ielx.getTagName());
	}

	@Override
	public void output(ISAXOut isaxout, IBean ielx, String s)
	{
		Filter filter = (Filter) ielx;

		AttributesImpl atts = new AttributesImpl();

		buildAttributes(filter, atts);

		isaxout.startElement(s, atts);

		outputChild(isaxout, filter);
		outputChildren(isaxout, filter);

    String value = filter.getText();

		isaxout.characters(value);

		isaxout.endElement(s);
	}

	/**
   * Builds the attributes of the filter element
   *
   * @param p_Filter - the Filter
   * @param p_Attributes - the AttributesImpl instance to add attributes to
   */
	public void buildAttributes(Filter p_Filter, AttributesImpl p_Attributes)
  {
		String value;

		// Every filter element carries xml:space="preserve", which asks XML readers to keep the
		// whitespace of the filter text exactly as written.
		p_Attributes.addAttribute(XMLConstants.XML_NS_URI, "space", "xml:space", "CDATA", "preserve");

		value = p_Filter.getField();
		if (value != null) { p_Attributes.addAttribute("", "field", "field", "CDATA", value); }
		value = p_Filter.getWhen();
		if (value != null) { p_Attributes.addAttribute("", "when", "when", "CDATA", value); }

		Boolean bool = p_Filter.isEnabled();
		// Null means unset and is left out, so on reading FilterSAX leaves the flag null instead
		// of forcing true or false.
		if (bool != null) { p_Attributes.addAttribute("", "enabled", "enabled", "CDATA", bool ? "Yes" : "No"); }
  }

  public void outputChild(ISAXOut p_SAXOut, Filter p_Filter) { }

  /**
   * Alternative way to output children
   */

  public void outputChildren(ISAXOut p_SAXOut, Filter p_Filter) { }
}
