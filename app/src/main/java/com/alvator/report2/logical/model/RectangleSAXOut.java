/*
 * Writes a Rectangle bean as one SAX element. Each output call builds the attribute list, opens
 * the element, emits the child and children, and then closes it. Both output overloads follow the
 * same order and differ only in where the element name comes from: the first takes it from the
 * bean, the second from the caller. Rectangle's own attributes are added before the inherited
 * ones. After the inherited children, the rectangle's logical elements are written as nested
 * content.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class RectangleSAXOut extends LogicalElementSAXOut
{
	// SAXOut interface

	@Override
	public String getTagName()
	{
		return "rect";
	}

	@Override
	public void output(ISAXOut factory, IBean bean)
	{
		// The cast throws ClassCastException if the bean is not a Rectangle, so callers must pass
		// the matching bean type.
		Rectangle target = (Rectangle) bean;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(target, attrs);
		// The name comes from the bean's getTagName, not from getTagName above, so the two match
		// only while the bean reports "rect".
		factory.startElement(bean.getTagName(), attrs);
		outputChild(factory, target);
		outputChildren(factory, target);
		factory.endElement(bean.getTagName());
	}

	@Override
	public void output(ISAXOut factory, IBean bean, String tag)
	{
		Rectangle target = (Rectangle) bean;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(target, attrs);
		factory.startElement(tag, attrs);
		outputChild(factory, target);
		outputChildren(factory, target);
		factory.endElement(tag);
	}

	// Internal

	public void buildAttributes(Rectangle target, AttributesImpl attrs)
	{
		String name;
		String value;

		// Text attributes are written only when set, so a null colour, style or title produces no
		// attribute at all rather than an empty one.
		if ((value = target.getBackgroundColor()) != null)
		{
			name = "Back_Color";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		if ((value = target.getBorderStyle()) != null)
		{
			name = "Border_Style";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		// Numeric attributes are always written, so a width that was never set appears as "0".
		name = "Border_Width";
		attrs.addAttribute("", name, name, "CDATA",
			Integer.toString(target.getBorderWidth()));
		if ((value = target.getBorderColor()) != null)
		{
			name = "Border_Color";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		// Booleans are always written, as "Yes" for true and "No" for false, so a false flag still
		// shows on the element.
		name = "Left_Border";
		attrs.addAttribute("", name, name, "CDATA",
			target.isBorderLeft() ? "Yes"
			                      : "No");
		name = "Top_Border";
		attrs.addAttribute("", name, name, "CDATA",
			target.isBorderTop() ? "Yes"
			                     : "No");
		name = "Right_Border";
		attrs.addAttribute("", name, name, "CDATA",
			target.isBorderRight() ? "Yes"
			                       : "No");
		name = "Bottom_Border";
		attrs.addAttribute("", name, name, "CDATA",
			target.isBorderBottom() ? "Yes"
			                        : "No");
		name = "Border_Radius";
		attrs.addAttribute("", name, name, "CDATA",
			Integer.toString(target.getBorderRadius()));
		name = "padding-left";
		attrs.addAttribute("", name, name, "CDATA",
			Integer.toString(target.getPaddingLeft()));
		name = "padding-right";
		attrs.addAttribute("", name, name, "CDATA",
			Integer.toString(target.getPaddingRight()));
		name = "padding-top";
		attrs.addAttribute("", name, name, "CDATA",
			Integer.toString(target.getPaddingTop()));
		name = "padding-bottom";
		attrs.addAttribute("", name, name, "CDATA",
			Integer.toString(target.getPaddingBottom()));
		name = "curved-clip";
		attrs.addAttribute("", name, name, "CDATA",
			target.isCurvedClip() ? "Yes"
			                      : "No");
		name = "padded-clip";
		attrs.addAttribute("", name, name, "CDATA",
			target.isPaddedClip() ? "Yes"
			                      : "No");
		name = "no-clip";
		attrs.addAttribute("", name, name, "CDATA",
			target.isNoClip() ? "Yes"
			                  : "No");
		name = "Table_of_Contents";
		attrs.addAttribute("", name, name, "CDATA",
			target.isTableOfContents() ? "Yes"
			                           : "No");
		if ((value = target.getTOCTitle()) != null)
		{
			name = "TOC_Title";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		name = "TOC_Level";
		attrs.addAttribute("", name, name, "CDATA",
			Integer.toString(target.getTOCLevel()));

		// The superclass appends its attributes after these, so the inherited ones come last in
		// the element's attribute list.
		super.buildAttributes(target, attrs);
	}

	public void outputChild(ISAXOut factory, Rectangle target)
	{
		super.outputChild(factory, target);
	}

	public void outputChildren(ISAXOut factory, Rectangle target)
	{
		super.outputChildren(factory, target);
		// Runs after the inherited children, so the rectangle's nested logical elements are the
		// last content inside the element.
		factory.output(target.getLogicalElementIterator());
	}
}
