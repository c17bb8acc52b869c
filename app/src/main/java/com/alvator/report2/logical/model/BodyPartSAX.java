/*
 * Reads a body part's settings from SAX attributes into the BodyPart given through setBodyPart,
 * which also registers it with the holder parser. This class creates no bean itself.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class BodyPartSAX extends LogicalElementHolderSAX {

protected void
setBodyPart(BodyPart body)
{
	m_BodyPart = body;
	setLogicalElementHolder(m_BodyPart);
}

public Object
getObject()
{
	return m_BodyPart;
}

protected void
doStart(String tag, Attributes attributes)
{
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

	if ((temp = a.getValue("Space_After")) != null) {
		// Space_After accepts an integer or an integer with a "pt" suffix, which is multiplied by
		// 20, so "3pt" becomes 60. An unreadable value leaves 0.
		int space = 0;
		try {
			space = Integer.parseInt(temp);
		} catch (NumberFormatException ignore) {
			if (temp.endsWith("pt")) {
				temp = temp.substring(0, temp.length() - 2).trim();
				try {
					space = Integer.parseInt(temp) * 20;
				} catch (NumberFormatException e_e) {
					m_Log.error("Can't process SpaceAfter : " + a.getValue("Space_After"));
				}
			}
		}
		m_BodyPart.setSpaceAfter(space);
	}

	m_BodyPart.setForceNewPage(a.getValue("Force_New_Page"));

	m_BodyPart.setCaption(a.getValue("Caption"));

	m_BodyPart.setVerticalAlign(a.getValue("Vertical_Align"));

	if ((temp = a.getValue("Keep_With_Next")) != null) {
		// Only an exact "Yes" sets keep-with-next, and any other present value clears it. An
		// absent attribute leaves the field unchanged.
		m_BodyPart.setKeepWithNext("Yes".equals(temp));
	}

	super.initAttributes(a);
}

protected void
doEnd(String name)
{
	super.doEnd(name);
}

protected BodyPart m_BodyPart;
private String m_Tag;
}
