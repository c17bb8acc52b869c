/*
 * Page header part of a Page; it adds only its tag name to LogicalElementHolder, and deepCopy
 * builds a new header that the holder's copyInto fills.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class PageHeader extends LogicalElementHolder implements IBean {

	public static boolean isHidden(String name) {
		return false;
	}

	public String getTagName() {
		return "page-header";
	}

	public void loaded() {
		super.loaded();
	}

	public void dispose() {
	}

	public void copyAttrs(Element el) {
		super.copyAttrs(el);
	}

	public Object shallowCopy() throws InstantiationException,
			IllegalAccessException {
		return (PageHeader) super.shallowCopy();
	}

	/* Utility */
	public PageHeader deepCopy() {
		PageHeader clone = new PageHeader();
		copyInto(clone);
		return clone;
	}

	protected void copyInto(PageHeader clone) {
		super.copyInto(clone);
	}
}
