/*
 * Models an annotation node that carries a visibility flag, a page number and optional author and
 * timestamp strings on top of the holder state it inherits. copyAttrs writes these fields onto an
 * element, and both shallowCopy and copyInto duplicate them after the superclass has copied its
 * own part.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Annotation extends LogicalElementHolder implements IBean {

@Override
public void
copyAttrs(Element element)
{
	// Visibility is written as "Yes" or "No", and AnnotationSAX reads back only an exact "Yes" as
	// true. Page is always written, even when it is 0.
	element.setAttribute("Visible", m_Visible ? "Yes" : "No");
	element.setAttribute("Page", Integer.toString(m_Page));
	// Author and Timestamp are left off entirely when null, so a reader sees them as absent rather
	// than empty.
	if (m_Author != null) {
		element.setAttribute("Author", m_Author);
	}
	if (m_Timestamp != null) {
		element.setAttribute("Timestamp", m_Timestamp);
	}

	super.copyAttrs(element);
}

@Override
public Object
shallowCopy()
	throws InstantiationException, IllegalAccessException
{
	Annotation annotation = (Annotation) super.shallowCopy();

	annotation.m_Visible = m_Visible;
	annotation.m_Page = m_Page;
	annotation.m_Author = m_Author;
	annotation.m_Timestamp = m_Timestamp;

	return annotation;
}

/////////////////// gets/sets

public boolean
isVisible()
{
	return m_Visible;
}

public void
setVisible(boolean visible)
{
	m_Visible = visible;
}

public int
getPage()
{
	return m_Page;
}

public void
setPage(int page)
{
	m_Page = page;
}

public String
getAuthor()
{
	return m_Author;
}

public void
setAuthor(String author)
{
	m_Author = author;
}

public String
getTimestamp()
{
	return m_Timestamp;
}

public void
setTimestamp(String timestamp)
{
	m_Timestamp = timestamp;
}

/////////////////// members

protected boolean	m_Visible;
protected int		m_Page;
protected String	m_Author;
protected String	m_Timestamp;

/////////////////// SAX

public static boolean isHidden(String attr) {
	return false;
}

/////////////////// IBean delegates

public String getTagName() { return "annotation"; }
public void loaded() { super.loaded(); }
public void dispose() { }
public Annotation deepCopy()
{
	Annotation copy = new Annotation();
	copyInto(copy);
	return copy;
}
protected void copyInto(Annotation copy)
{
	super.copyInto(copy);

	copy.m_Visible = m_Visible;
	copy.m_Page = m_Page;
	copy.m_Author = m_Author;
	copy.m_Timestamp = m_Timestamp;
}

}
