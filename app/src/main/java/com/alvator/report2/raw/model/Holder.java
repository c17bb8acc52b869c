/*
 * Keeps an ordered, mutable list of content objects and passes loaded and dispose calls on to each
 * of them as IBean instances. The list is the only shared state: the accessors read or change it
 * directly, and getContentList hands out the live list rather than a copy.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Holder implements IBean {
	// Private static logger instance
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Holder.class);
	// Whether the element has been loaded
	protected boolean m_IsLoaded;

	/** Log an error message	 */
	protected static void logError(String message) {
		m_Log.error(message);
	}

	/** Log an error message	 */
	protected static void logError(String message, Throwable e) {
		m_Log.error(message, e);
	}

	/** Log an informational message */
	protected static void logInfo(String message) {
		m_Log.info(message);
	}
		
	public static boolean isHidden(String prop_name) {
		return false;
	}

	
	// Interface: IBean
	public String getTagName() {
		return "holder";
	}

	public void loaded() {
		m_IsLoaded = true;
		// Every content entry must be an IBean, because any other object makes this loop throw
		// ClassCastException.
		for (IBean b : (List<IBean>) (List) m_Content)
			b.loaded();
	}

	public void dispose() {
		if (m_Content != null)
			for (IBean b : (List<IBean>) (List) m_Content)
				b.dispose();
		// After dispose the list is null, so the content methods need setContentList before the
		// holder is used again.
		m_Content = null;
	}
	
	public void copyAttrs(Element e) {
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		// Creates an empty instance of the runtime class through its no-argument constructor; no
		// content is carried over.
		return (Holder)getClass().newInstance();		
	}
	
	// Interface: General attribute
	protected List<Object> m_Content = new ArrayList<Object>();

	public void addContent(Object b) {
		m_Content.add(b);
	}
	
	public void addContent(int _0based_index, Object b) {
		// The index may run from 0 to the current size, and the entries after it shift up by one.
		m_Content.add(_0based_index, b);
	}
	
	public void addAllContents(Collection<Object> c_b) {
		m_Content.addAll(c_b);
	}
	
	public int indexOfContent(Object b) {
		return m_Content.indexOf(b);
	}
	
	public void removeContent(Object b) {
		// Removes only the first entry equal to b, if there is one.
		m_Content.remove(b);
	}
	
	public void removeAllContents(Collection c_b) {
		m_Content.removeAll(c_b);
	}
	
	public void removeAllContents() {
		m_Content.clear();
	}
	
	public Object getContent(int index) {
		return m_Content.get(index);
	}

	public int getContentCount() {
		return m_Content.size();
	}

	public Iterator<Object> getContentIterator() {
		return m_Content.iterator();
	}

	public List<Object> getContentList() {
		return m_Content;
	}

	public void setContentList(List<Object> contents) {
		// Stores the caller's list itself, so later changes made on either side are shared.
		m_Content = contents;
	}
	
	public Holder deepCopy() {
		final Holder bo = new Holder();
		copyInto(bo);
		return bo;
	}

	protected void copyInto(final Holder bo) {
		throw new UnsupportedOperationException("Can't deepCopy an Object (yet)");
	}
}
