/*
 * Builds an Annotation from SAX start-tag attributes. The constructor creates the empty bean and
 * registers it with the holder parser, doStart reads this element's own attributes once, and other
 * tags pass to the superclass.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class AnnotationSAX extends LogicalElementHolderSAX {

public
AnnotationSAX()
{
	this("annotation");
}

public
AnnotationSAX(String tag)
{
	m_Tag = tag;
	setAnnotation(new Annotation());
}

public String
getTag()
{
	return m_Tag;
}

protected void
setAnnotation(Annotation annotation)
{
	m_Annotation = annotation;
	setLogicalElementHolder(m_Annotation);
}

public Object
getObject()
{
	return m_Annotation;
}

protected void
doStart(String tag, Attributes attributes)
{
	// Only a start tag matching this delegate's tag, while the inherited m_AttributesInitialized
	// flag is still false, is read as the annotation's own attributes.
	if (!m_AttributesInitialized && tag.equals(m_Tag)) {
		initAttributes(attributes);
	} else {
		super.doStart(tag, attributes);
	}
}

protected void
initAttributes(Attributes a)
{
	String temp;

	if ((temp = a.getValue("Visible")) != null) {
		m_Annotation.setVisible("Yes".equals(temp));
	}

	if ((temp = a.getValue("Page")) != null) {
		// Page accepts a plain integer or an integer followed by "pt", which is multiplied by 20,
		// so "12pt" gives 240. A value that fails both parses leaves 0, and only a failing "pt"
		// value is logged.
		int page = 0;
		try {
			page = Integer.parseInt(temp);
		} catch (NumberFormatException nfe) {
			if (temp.endsWith("pt")) {
				temp = temp.substring(0, temp.length() - 2).trim();
				try {
					page = Integer.parseInt(temp) * 20;
				} catch (NumberFormatException e_e) {
					m_Log.error("Can't process Page : " + a.getValue("Page"));
				}
			}
		}
		m_Annotation.setPage(page);
	}

	m_Annotation.setAuthor(a.getValue("Author"));
	m_Annotation.setTimestamp(a.getValue("Timestamp"));

	super.initAttributes(a);
}

protected void
doEnd(String name)
{
	super.doEnd(name);
}

protected Annotation m_Annotation;
private String m_Tag;
}
