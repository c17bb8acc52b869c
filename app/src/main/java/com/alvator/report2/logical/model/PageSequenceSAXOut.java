package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * This class is a callback for the pageSequence object that will recreate the XML sax file.
 */
public class PageSequenceSAXOut extends LogicalModelElementSAXOut
{
	public String getTagName()
	{
		return "page-sequence";
	}

	/**
	 * The order is attributes, then the base class's child, then the base children followed by the
	 * pages, then the close tag. This order follows the element's nested content.
	 */
	public void output(ISAXOut saxOut, IBean b)
	{
		PageSequence ps = (PageSequence)b;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(ps, attrs);
		saxOut.startElement(b.getTagName(), attrs);

		outputChild(saxOut, ps);

		outputChildren(saxOut, ps);

		saxOut.endElement(b.getTagName());
	}

	/**
	 * Same as output, except the element name comes from forcedTag, so the start and end tags
	 * always match each other.
	 */
	public void output(ISAXOut saxOut, IBean b, String forcedTag)
	{
		PageSequence ps = (PageSequence)b;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(ps, attrs);
		saxOut.startElement(forcedTag, attrs);

		// need to call outputChild() to deal with logical model elements
		outputChild(saxOut, ps);
		outputChildren(saxOut, ps);

		saxOut.endElement(forcedTag);
	}

	/**
	 * Attributes of this class come first, then the base class's. Master_Name is omitted when it
	 * is null, and the flags are always written as "Yes"/"No".
	 */
	public void buildAttributes(PageSequence ps, AttributesImpl attrs)
	{
		String val;

		val = ps.getMasterName();
		if (val != null)
			attrs.addAttribute("", "Master_Name", "Master_Name", "CDATA", val);

		attrs.addAttribute("", "ResetPageCount", "ResetPageCount", "CDATA", ps.isResetPageCount() ? "Yes" : "No");

		attrs.addAttribute("", "KeepBlankPages", "KeepBlankPages", "CDATA", ps.isKeepBlankPages() ? "Yes" : "No");

		super.buildAttributes(ps, attrs);
	}

	public void outputChild(ISAXOut saxOut, PageSequence ps)
	{
		// output the child-bean that it it-self may have
		super.outputChild(saxOut, ps);
	}

	/**
	 * Pages are written after the base children, matching how PageSequenceSAX collects "page"
	 * elements.
	 */
	public void outputChildren(ISAXOut saxOut, PageSequence ps)
	{
        super.outputChildren(saxOut, ps);
        saxOut.output(ps.getPageIterator());
	}
}
