/*
 * Builds a Group from SAX events. The first start of the delegate's own tag copies attributes into
 * the Group. group-header and group-footer starts hand parsing to new child delegates, and the
 * matching ends store each child's object on the Group. All other tags go to BasicSAXDelegate.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class GroupSAX extends  BasicSAXDelegate {
	public GroupSAX() {
		this("group");
	}
	public GroupSAX(String tag) {
		m_Tag = tag;
		setGroup(new Group());
	}
	/** The XML tag. */
	private String m_Tag;

	public String getTag() {
		return m_Tag;
	}
	/** The thing being parsed. */
	protected Group m_Group;

	/** Set method. */
	protected void setGroup(Group b) {
		m_Group = b;
	}
	public Object getObject() {
		return m_Group;
	}
	protected void doStart(String tag, Attributes attrs) {
		// Attributes are read only while the initialized flag is clear; a later start with the
		// same tag falls through to the base class.
		if (!m_AttributesInitialized && tag.equals(m_Tag)) {
			initAttributes(attrs);
		}
		else if (tag.equals("group-header")) {
			m_Delegate = new GroupHeaderSAX("group-header");
		}
		else if (tag.equals("group-footer")) {
			m_Delegate = new GroupFooterSAX("group-footer");
		}
		else {
			super.doStart(tag, attrs);
		}
	}
	protected void initAttributes(Attributes attrs) {
		m_Group.setField(attrs.getValue("field"));
		m_Group.setSortOrder(attrs.getValue("sort-order"));
		{
			String value = attrs.getValue("group-header-visible");
			if (value != null) {
				// Only the exact string Yes gives TRUE, and any other present value gives FALSE.
				// An absent attribute leaves the property untouched.
				m_Group.setGroupHeaderVisible("Yes".equals(value) ? Boolean.TRUE : Boolean.FALSE);
			}
		}
		{
			String value = attrs.getValue("group-footer-visible");
			if (value != null) {
				m_Group.setGroupFooterVisible("Yes".equals(value) ? Boolean.TRUE : Boolean.FALSE);
			}
		}
		m_Group.setGroupOn(attrs.getValue("group-on"));
		m_Group.setGroupData(attrs.getValue("group-data"));
		super.initAttributes(attrs);
	}
	protected void doEnd(String tag) {
		if (tag.equals("group-header")) {
			// Relies on m_Delegate still holding the child delegate that was created at the
			// matching start.
			m_Group.setGroupHeader((GroupHeader)m_Delegate.getObject());
		}
		else if (tag.equals("group-footer")) {
			m_Group.setGroupFooter((GroupFooter)m_Delegate.getObject());
		}
		else {
			super.doEnd(tag);
		}
	}
}
