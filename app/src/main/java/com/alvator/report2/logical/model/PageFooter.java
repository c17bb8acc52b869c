/*
 * Page footer part of a Page; it adds only its tag name to LogicalElementHolder, and deepCopy
 * builds a new footer that the holder's copyInto fills.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class PageFooter extends LogicalElementHolder implements IBean {

	public static boolean isHidden(String name) {
		return false;
	}

	public String getTagName() {
		return "page-footer";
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
		return (PageFooter) super.shallowCopy();
	}

	/* Utility */
	public PageFooter deepCopy() {
		PageFooter clone = new PageFooter();
		copyInto(clone);
		return clone;
	}

	protected void copyInto(PageFooter clone) {
		super.copyInto(clone);
	}
}
