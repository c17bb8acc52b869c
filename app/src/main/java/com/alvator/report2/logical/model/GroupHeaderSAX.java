/*
 * Parses a group-header element into a GroupHeader. The first start event whose name equals the
 * tag reads the table-of-contents flag, title, repeat flag and level. The base BodyPartSAX then
 * reads its own attributes, and later events go to the base handler. getObject hands back the
 * header being filled.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

/**
 * SAX handler for GroupHeader custom class.
 */
public class GroupHeaderSAX
		extends BodyPartSAX {
	// Public Constructors ==============================================================
	public GroupHeaderSAX() { this("group-header"); }
	public GroupHeaderSAX(String tag) {
		m_Tag = tag;
		setGroupHeader(new GroupHeader());
	}
	// Public Members ===================================================================
	public String getTag() { return m_Tag; }
	// Overriding Protected Members ========================================================
	@Override public Object getObject() { return m_GroupHeader; }
	@Override protected void doStart(String name, Attributes attrs) {
		if (!m_AttributesInitialized && name.equals(m_Tag))
			initAttributes(attrs);
		else
			super.doStart(name, attrs);
	}
	@Override protected void initAttributes(Attributes attrs) {
		String value;
		value = attrs.getValue("Table_of_Contents");
		// Only the exact value "Yes" turns the flag on.
		if (value != null) m_GroupHeader.setTableOfContents("Yes".equals(value));
		// The title is set unconditionally, so a missing TOC_Title stores null.
		m_GroupHeader.setTOCTitle(attrs.getValue("TOC_Title"));
		value = attrs.getValue("Repeat_Section");
		if (value != null) m_GroupHeader.setRepeatSection("Yes".equals(value));
		value = attrs.getValue("TOC_Level");
		// Parses the level as follows: "3" gives 3, and "12 pt" or "12pt" drop the suffix and give
		// 12 × 20 = 240. "abc" silently leaves 0, while "xpt" logs an error and also stores 0. An
		// absent attribute leaves the level untouched.
		if (value != null) {
			int n;
			// The level may be a plain integer or a string such as 'XXX pt'.
			n = 0;
			try {
				n = Integer.parseInt(value);
			}
			catch (NumberFormatException e) {
				// Well, we are still hopeful, maybe it ends in pt...
				if (value.endsWith("pt")) {
					value = value.substring(0, value.length()-2).trim();
					try {
						n = 20 * Integer.parseInt(value);
					}
					catch (NumberFormatException ex) {
						m_Log.error("Can't process TOCLevel : " 
							+ attrs.getValue("TOC_Level"));
					}
				}
			}
			m_GroupHeader.setTOCLevel(n);
		}
		super.initAttributes(attrs);
	}
	@Override protected void doEnd(String name) { super.doEnd(name); }
	// Protected Members ================================================================
	protected void setGroupHeader(GroupHeader o) {
		m_GroupHeader = o;
		setBodyPart(o);
	}
	// Protected Members ================================================================
	protected GroupHeader m_GroupHeader;
	// Private Members ==================================================================
	private String m_Tag;
}
