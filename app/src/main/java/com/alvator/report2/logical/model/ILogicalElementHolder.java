/*
 * A bean with an integer position and size (left, top, width, height) that holds logical elements,
 * reachable as a list or iterator and extended by adding one at a time.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;

import java.util.Iterator;
import java.util.List;

/**
 * Interface to objects that can hold logical elements.
 */
public interface ILogicalElementHolder
		extends IBean {
	public int getLeft();
	public int getTop();
	public int getHeight();
	public int getWidth();
	public List<LogicalElement> getLogicalElementList();
	public Iterator<LogicalElement> getLogicalElementIterator();
	public void addLogicalElement(LogicalElement e);
}
