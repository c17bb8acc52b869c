/*
 * Extends IStyledElement with ordered access to raw model elements by index, iterator, list and
 * indexOf. It also gives the element's shape, parent holder and tree model, and a cacheProperties
 * call.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;

import java.util.Iterator;
import java.util.List;

public interface IRawElementHolder extends IStyledElement {
	public String getTagName();
	public int getRawElementCount();
	public RawModelElement getRawElement(int _0call_index);
	public Iterator<RawModelElement> getRawElementIterator();
	public List<RawModelElement> getRawElementList();
	public int indexOfRawElement(RawModelElement raw_element);
	public Shape getShape();
	public IRawElementHolder getParent();
	public Chunk.MyTreeModel getTreeModel();
	public Object getPropertyValue(Name prop_name);
	public void cacheProperties();
}
