/*
 * Writes a Reference bean as a SAX element. It gathers the title and ref id attributes, followed
 * by the inherited ones, then opens the element under the bean's tag or a caller-given tag. The
 * inherited child output runs next, and then the element is closed. The reference adds no content
 * of its own inside the element.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ReferenceSAXOut extends LogicalElementSAXOut
{
	// SAXOut interface

	@Override
	public String getTagName()
	{
		return "reference";
	}

	@Override
	public void output(ISAXOut factory, IBean bean)
	{
		Reference target = (Reference) bean;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(target, attrs);
		// Uses the bean's own tag name, while the overload below lets the caller write the same
		// content under another name.
		factory.startElement(bean.getTagName(), attrs);
		outputChild(factory, target);
		outputChildren(factory, target);
		factory.endElement(bean.getTagName());
	}

	@Override
	public void output(ISAXOut factory, IBean bean, String tag)
	{
		Reference target = (Reference) bean;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(target, attrs);
		factory.startElement(tag, attrs);
		outputChild(factory, target);
		outputChildren(factory, target);
		factory.endElement(tag);
	}

	// Internal

	public void buildAttributes(Reference target, AttributesImpl attrs)
	{
		String name;
		String value;

		// Each attribute is added only when it is not null, so a reference with neither value
		// contributes only the inherited attributes.
		if ((value = target.getTitle()) != null)
		{
			name = "Title";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		if ((value = target.getRefId()) != null)
		{
			name = "RefId";
			attrs.addAttribute("", name, name, "CDATA", value);
		}

		super.buildAttributes(target, attrs);
	}

	public void outputChild(ISAXOut factory, Reference target)
	{
		super.outputChild(factory, target);
	}

	public void outputChildren(ISAXOut factory, Reference target)
	{
		super.outputChildren(factory, target);
	}
}
