/*
 * Models a page-break element with a single flag saying whether page counting restarts after the
 * break. copyAttrs writes the flag as "Yes" or "No" under Reset_Page_Count, and both shallowCopy
 * and copyInto carry it to the copy.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class PageBreak extends LogicalElement implements IBean {

	public static boolean isHidden(String name) {
		return false;
	}

	public String getTagName() {
		return "page-break";
	}

	public void loaded() {
		super.loaded();
	}

	/**
	 * Does nothing, because a page break owns no child objects.
	 */
	public void dispose() {
	}

	public void copyAttrs(Element el) {
		el.setAttribute("Reset_Page_Count", m_ResetPageCount ? "Yes" : "No");
		super.copyAttrs(el);
	}

	public Object shallowCopy() throws InstantiationException,
			IllegalAccessException {
		PageBreak cln = (PageBreak) super.shallowCopy();
		cln.m_ResetPageCount = m_ResetPageCount;
		return cln;
	}

	public boolean isResetPageCount() {
		return m_ResetPageCount;
	}

	public void setResetPageCount(boolean resetPageCount) {
		this.m_ResetPageCount = resetPageCount;
	}

	/* Attributes */
	protected boolean m_ResetPageCount;

	/* Utility */
	public PageBreak deepCopy() {
		PageBreak clone = new PageBreak();
		copyInto(clone);
		return clone;
	}

	/**
	 * The superclass copies its own fields first; only the reset flag is added here.
	 */
	protected void copyInto(PageBreak clone) {
		super.copyInto(clone);
		clone.m_ResetPageCount = m_ResetPageCount;
	}
}
