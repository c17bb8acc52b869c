/*
 * Abstract base for report body sections. It adds spacing, forced page break, caption, vertical
 * alignment and keep-with-next settings to the element-holder state it inherits. shallowCopy and
 * copyInto first let the superclass copy its part and then copy these five fields, while copyAttrs
 * writes them before the superclass attributes.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/////////////////// BodyPart

public abstract class BodyPart extends LogicalElementHolder implements IBean {

/////////////////// gets/sets

public int
getSpaceAfter()
{
	return m_SpaceAfter;
}

public void
setSpaceAfter(int space)
{
	m_SpaceAfter = space;
}

public String
getForceNewPage()
{
	return m_ForceNewPage;
}

public void
setForceNewPage(String page)
{
	m_ForceNewPage = page;
}

public String
getCaption()
{
	return m_Caption;
}

public void
setCaption(String keyref)
{
	m_Caption = keyref;
}

public String
getVerticalAlign()
{
	return m_VerticalAlign;
}

public void
setVerticalAlign(String align)
{
	m_VerticalAlign = align;
}

public boolean
isKeepWithNext()
{
	return m_KeepWithNext;
}

public void
setKeepWithNext(boolean keep)
{
	m_KeepWithNext = keep;
}

/////////////////// members

protected int		m_SpaceAfter;
protected String	m_ForceNewPage;
protected String	m_Caption;
protected String	m_VerticalAlign;
protected boolean	m_KeepWithNext;

/////////////////// SAX

public static boolean isHidden(String attr) {
	return false;
}

/////////////////// IBean delegates

public String getTagName() { return "body-part"; }
public void loaded() { super.loaded(); }
public void dispose() {  }
public Object shallowCopy()
	throws InstantiationException, IllegalAccessException
{
	BodyPart shallow = (BodyPart) super.shallowCopy();

	shallow.m_SpaceAfter = m_SpaceAfter;
	shallow.m_ForceNewPage = m_ForceNewPage;
	shallow.m_Caption = m_Caption;
	shallow.m_VerticalAlign = m_VerticalAlign;
	shallow.m_KeepWithNext = m_KeepWithNext;

	return shallow;
}
public void copyAttrs(Element element)
{
	// Space_After and Keep_With_Next are always written, the three string settings only when
	// non-null, and the superclass attributes come last.
	element.setAttribute("Space_After", Integer.toString(m_SpaceAfter));
	if (m_ForceNewPage != null) {
		element.setAttribute("Force_New_Page", m_ForceNewPage);
	}
	if (m_Caption != null) {
		element.setAttribute("Caption", m_Caption);
	}
	if (m_VerticalAlign != null) {
		element.setAttribute("Vertical_Align", m_VerticalAlign);
	}

	if (m_KeepWithNext) {
		element.setAttribute("Keep_With_Next", "Yes");
	} else {
		element.setAttribute("Keep_With_Next", "No");
	}

	super.copyAttrs(element);
}
/**
 * Concrete subclasses create the new instance; Body.copyInto calls this for each part when copying
 * a body.
 */
public abstract BodyPart deepCopy();
protected void copyInto(BodyPart copy)
{
	super.copyInto(copy);

	// The string fields are shared with the source rather than duplicated, which is harmless
	// because String values are immutable.
	copy.m_SpaceAfter = m_SpaceAfter;
	copy.m_ForceNewPage = m_ForceNewPage;
	copy.m_Caption = m_Caption;
	copy.m_VerticalAlign = m_VerticalAlign;
	copy.m_KeepWithNext = m_KeepWithNext;
}

}
