package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Header for a group.
 */
public class GroupHeader
		extends BodyPart
		implements IBean, ITOCElement {
	// Static Members ===================================================================
	/**
	 * Returns {@code true} if the parameter tag is hidden from SAX annotation, {@code false} otherwise. This class never hides anything and always
	 * returns {@code false}.
	 *
	 * @param  tag  XML tag that we need to determine if its hidden
	 *
	 * @return boolean flag indicating if <code>tag</code> is hidden or not.
	 */
	public static boolean isHidden(String tag) {
		return false;
	}
	// Interface Members ================================================================
	@Override public String getTagName() { return "group-header"; }
	// Overriding public Members ========================================================
	@Override public void loaded() { super.loaded(); }
	@Override public void dispose() { }
	@Override public void copyAttrs(Element e) {
		// Boolean attributes are always written; TOC_Title is left out when null so that a reload
		// keeps it null.
		e.setAttribute("Table_of_Contents", m_TableOfContents ? "Yes" : "No");
		if (m_TOCTitle != null) e.setAttribute("TOC_Title", m_TOCTitle);
		e.setAttribute("Repeat_Section", m_RepeatSection ? "Yes" : "No");
		// The level is written as a plain integer, which GroupHeaderSAX reads back directly.
		e.setAttribute("TOC_Level", Integer.toString(m_TOCLevel));
		super.copyAttrs(e);
	}
	@Override public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		GroupHeader o;
		o = (GroupHeader)super.shallowCopy();
		// Each header field is copied here because the superclass copy does not know about them.
		o.m_TableOfContents = m_TableOfContents;
		o.m_TOCTitle = m_TOCTitle;
		o.m_RepeatSection = m_RepeatSection;
		o.m_TOCLevel = m_TOCLevel;
		return o;
	}
	@Override public String toString() {
		// A null title prints as "null".
		return "GroupHeader "+getCaption()+" (TOC "+m_TOCTitle+")";
	}
	// Implementing ITOCElement Members ==================================================
	@Override public boolean isTableOfContents() { return m_TableOfContents; }
	@Override public void setTableOfContents(boolean flag) { m_TableOfContents = flag; }
	@Override public String getTOCTitle() { return m_TOCTitle; }
	public void setTOCTitle(String name) { m_TOCTitle = name; }
	public boolean isRepeatSection() { return m_RepeatSection; }
	public void setRepeatSection(boolean flag) { m_RepeatSection = flag; }
	@Override public int getTOCLevel() { return m_TOCLevel; }
	@Override public void setTOCLevel(int n) { m_TOCLevel = n; }
	// Public Members ===================================================================
	public GroupHeader deepCopy() {
		GroupHeader h;
		h = new GroupHeader();
		copyInto(h);
		return h;
	}
	protected void copyInto(GroupHeader h) {
		// Superclass fields first, then the four header fields; a new header field has to be added
		// here, in shallowCopy and in both XML paths.
		super.copyInto(h);
		h.m_TableOfContents = m_TableOfContents;
		h.m_TOCTitle = m_TOCTitle;
		h.m_RepeatSection = m_RepeatSection;
		h.m_TOCLevel = m_TOCLevel;
	}
	// Protected Members ================================================================
	protected boolean m_TableOfContents;
	protected String m_TOCTitle;
	protected boolean m_RepeatSection;
	protected int m_TOCLevel;
}
