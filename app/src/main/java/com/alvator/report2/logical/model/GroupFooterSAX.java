/*
 * Parses a group-footer element from SAX events into a GroupFooter. The constructor creates the
 * footer and registers it with BodyPartSAX as its body part. The element's own start event reads
 * Table_of_Contents, and every other event goes to the base handler. getObject returns the footer
 * being filled.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

/**
 * SAX handler for GroupFooter custom class.
 */
public class GroupFooterSAX
		extends BodyPartSAX {
	// Public Constructors ==============================================================
	public GroupFooterSAX() { this("group-footer"); }
	/**
	 * The tag may differ from "group-footer", so the same handler can read a footer stored under
	 * another element name; doStart matches incoming names against it.
	 */
	public GroupFooterSAX(String tag) {
		m_Tag = tag;
		setGroupFooter(new GroupFooter());
	}
	// Public Members ===================================================================
	public String getTag() { return m_Tag; }
	// Overriding Protected Members ========================================================
	@Override public Object getObject() { return m_GroupFooter; }
	@Override protected void doStart(String name, Attributes attrs) {
		if (!m_AttributesInitialized && name.equals(m_Tag))
			initAttributes(attrs);
		else
			super.doStart(name, attrs);
	}
	@Override protected void initAttributes(Attributes attrs) {
		String value;
		value = attrs.getValue("Table_of_Contents");
		// Only the exact value "Yes" sets the flag; "yes" or "No" clear it, and an absent
		// attribute leaves it false.
		if (value != null) m_GroupFooter.setTableOfContents("Yes".equals(value));
		super.initAttributes(attrs);
	}
	@Override protected void doEnd(String name) { super.doEnd(name); }
	// Protected Members ================================================================
	protected void setGroupFooter(GroupFooter o) {
		m_GroupFooter = o;
		setBodyPart(o);
	}	
	// Protected Members ================================================================
	protected GroupFooter m_GroupFooter;
	// Private Members ==================================================================
	private String m_Tag;
}
