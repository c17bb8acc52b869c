/*
 * Writes any BodyPart subclass as one SAX element by collecting attributes first, then emitting
 * the start tag, the inherited child and children output, and the end tag. The one-argument output
 * takes the element name from the bean's getTagName, so each subclass's own tag is used; the other
 * takes it from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class BodyPartSAXOut extends LogicalElementHolderSAXOut {

public BodyPartSAXOut() { }

public String
getTagName()
{
	return "body-part";
}

public void
output(ISAXOut out, IBean bean)
{
	BodyPart body = (BodyPart) bean;
	AttributesImpl a = new AttributesImpl();
	buildAttributes(body, a);
	out.startElement(bean.getTagName(), a);
	outputChild(out, body);
	outputChildren(out, body);
	out.endElement(bean.getTagName());
}

public void
output(ISAXOut out, IBean bean, String tag)
{
	BodyPart body = (BodyPart) bean;
	AttributesImpl a = new AttributesImpl();
	buildAttributes(body, a);
	out.startElement(tag, a);
	outputChild(out, body);
	outputChildren(out, body);
	out.endElement(tag);
}

public void
buildAttributes(BodyPart body, AttributesImpl a)
{
	String tmpValue;

	// Space_After and Keep_With_Next are always emitted. Force_New_Page, Caption and
	// Vertical_Align are emitted only when non-null, matching BodyPart.copyAttrs.
	a.addAttribute("", "Space_After", "Space_After", "CDATA", Integer.toString(body.getSpaceAfter()));

	tmpValue = body.getForceNewPage();
	if (tmpValue != null) {
		a.addAttribute("", "Force_New_Page", "Force_New_Page", "CDATA", tmpValue);
	}

	tmpValue = body.getCaption();
	if (tmpValue != null) {
		a.addAttribute("", "Caption", "Caption", "CDATA", tmpValue);
	}

	tmpValue = body.getVerticalAlign();
	if (tmpValue != null) {
		a.addAttribute("", "Vertical_Align", "Vertical_Align", "CDATA", tmpValue);
	}

	a.addAttribute("", "Keep_With_Next", "Keep_With_Next", "CDATA", body.isKeepWithNext() ? "Yes" : "No");

	// The superclass attributes follow this class's own attributes.
	super.buildAttributes(body, a);

}

public void
outputChild(ISAXOut out, BodyPart bean)
{
	super.outputChild(out, bean);
}

public void
outputChildren(ISAXOut out, BodyPart bean)
{
	super.outputChildren(out, bean);
}

}
