/*
 * Parses a holder element into a Holder whose content can be any bean. Each named child start gets
 * a delegate that BeanMap looks up by tag, and each named end appends that delegate's object, so
 * the content keeps document order.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class HolderSAX extends BasicSAXDelegate {
	public HolderSAX() {
		this("holder");
	}
	public HolderSAX(String tag) {
		m_Tag = tag;
		setHolder(new Holder());
	}
	/** The XML tag. */
	private String m_Tag;

	public String getTag() {
		return m_Tag;
	}
	/** The thing being parsed. */
	protected Holder m_Holder;

	/** Set method. */
	protected void setHolder(Holder b) {
		m_Holder = b;
	}
	public Object getObject() {
		return m_Holder;
	}
	protected void doStart(String tag, Attributes attrs) {
		if (!m_AttributesInitialized && tag.equals(m_Tag)) {
			initAttributes(attrs);
		}
		else if (tag.length() > 0) {
			m_Delegate = BeanMap.getSAXDelegate(tag);
		}
		else {
			super.doStart(tag, attrs);
		}
	}
	protected void initAttributes(Attributes attrs) {
		super.initAttributes(attrs);
	}
	protected void doEnd(String tag) {
		if (tag.length() > 0) {
			Object o = m_Delegate.getObject();
			m_Holder.addContent(o);
		}
		else {
			super.doEnd(tag);
		}
	}
}
