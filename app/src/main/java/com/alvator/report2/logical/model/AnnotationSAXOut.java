/*
 * Writes an Annotation as one SAX element. buildAttributes collects its attributes first, then the
 * start tag, the inherited child and children output, and the end tag follow in that order. The
 * two output methods differ only in whether the element name comes from the bean's getTagName or
 * from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class AnnotationSAXOut extends LogicalElementHolderSAXOut {

public AnnotationSAXOut() { }

public String
getTagName()
{
	return "annotation";
}

public void
output(ISAXOut out, IBean bean)
{
	Annotation annotation = (Annotation) bean;
	AttributesImpl a = new AttributesImpl();
	buildAttributes(annotation, a);
	out.startElement(bean.getTagName(), a);
	outputChild(out, annotation);
	outputChildren(out, annotation);
	out.endElement(bean.getTagName());
}

public void
output(ISAXOut out, IBean bean, String tag)
{
	Annotation annotation = (Annotation) bean;
	AttributesImpl a = new AttributesImpl();
	buildAttributes(annotation, a);
	out.startElement(tag, a);
	outputChild(out, annotation);
	outputChildren(out, annotation);
	out.endElement(tag);
}

public void
buildAttributes(Annotation annotation, AttributesImpl a)
{
	String name;
	String tmpValue;

	// Attribute order is Visible, Page, then Author and Timestamp when non-null, then the
	// superclass attributes. Null values are skipped rather than written empty.
	tmpValue = annotation.isVisible() ? "Yes" : "No";
	name = "Visible";
	a.addAttribute("", name, name, "CDATA", tmpValue);

	tmpValue = Integer.toString(annotation.getPage());
	name = "Page";
	a.addAttribute("", name, name, "CDATA", tmpValue);

	tmpValue = annotation.getAuthor();
	if (tmpValue != null) {
		name = "Author";
		a.addAttribute("", name, name, "CDATA", tmpValue);
	}

	tmpValue = annotation.getTimestamp();
	if (tmpValue != null) {
		name = "Timestamp";
		a.addAttribute("", name, name, "CDATA", tmpValue);
	}

	super.buildAttributes(annotation, a);
}

public void
outputChild(ISAXOut out, Annotation bean)
{
	super.outputChild(out, bean);
}

public void
outputChildren(ISAXOut out, Annotation bean)
{
	super.outputChildren(out, bean);
}

}
