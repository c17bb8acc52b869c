package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Footer for a group.
 */
public class GroupFooter
		extends BodyPart
		implements IBean {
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
	@Override public String getTagName() { return "group-footer"; }
	// Overriding public Members ========================================================
	@Override public void loaded() { super.loaded(); }
	/**
	 * Holds no resources of its own, so there is nothing to release.
	 */
	@Override public void dispose() { }
	@Override public void copyAttrs(Element e) {
		// The flag is always written, as "Yes" or "No", so a reader sees it even when false; own
		// attributes go on before the superclass adds its own.
		e.setAttribute("Table_of_Contents", m_TableOfContents ? "Yes" : "No");
		super.copyAttrs(e);
	}
	@Override public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		GroupFooter o;
		o = (GroupFooter)super.shallowCopy();
		// shallowCopy in the superclass does not know this field, so it has to be copied here or
		// the copy would lose the TOC flag.
		o.m_TableOfContents = m_TableOfContents;
		return o;
	}
	@Override public String toString() { return "GroupFooter (TOC on="+m_TableOfContents+")"; }
	// Public Members ===================================================================
	public boolean isTableOfContents() { return m_TableOfContents; }
	public void setTableOfContents(boolean flag) { m_TableOfContents = flag; }
	public GroupFooter deepCopy() {
		GroupFooter f;
		f = new GroupFooter();
		// copyInto fills the fresh instance with the superclass fields first and then the TOC
		// flag.
		copyInto(f);
		return f;
	}
	protected void copyInto(GroupFooter f) {
		super.copyInto(f);
		f.m_TableOfContents = m_TableOfContents;
	}
	// Protected Members ================================================================
	protected boolean m_TableOfContents;
}
