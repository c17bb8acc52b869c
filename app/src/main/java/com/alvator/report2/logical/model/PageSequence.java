package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * java class to represent the pagesequence element.
 */
public class PageSequence extends LogicalModelElement implements IBean
{
	// method to check if an attribute is hidden or not
    public static boolean isHidden(String attrName)
    {
        return false;
    }

	public String getTagName()
	{
		return "page-sequence";
	}

    /**
     * Propagates the load notification to the base first, then to every page, so each page
     * finishes loading along with its sequence.
     */
    public void loaded()
    {
        super.loaded();
        for (Iterator iter = getPageIterator(); iter.hasNext();)
        {
            IBean b = (IBean) iter.next();
            b.loaded();
        }
    }

    /**
     * Disposes every page and then drops the list, so any later page call on this object throws a
     * NullPointerException unless setPageList supplies a new list.
     */
    public void dispose()
    {
        // setPageList may have left the list null, so it is checked before iterating.
        if (m_Page != null)
        {
            for (Iterator iter = getPageIterator(); iter.hasNext(); )
            {
                IBean b = (IBean) iter.next();
                b.dispose();
            }
        }
        m_Page = null;
    }

	// this copies the attributes of this element to the given xml element
	public void copyAttrs(Element element)
	{
		// A null master name is left out, rather than written as an empty attribute.
		if (m_MasterName != null)
			element.setAttribute("Master_Name", m_MasterName);

		// Booleans are written as "Yes"/"No", the same form that PageSequenceSAX reads back.
		element.setAttribute("ResetPageCount",
                             m_ResetPageCount ? "Yes" : "No");

		element.setAttribute("KeepBlankPages",
                             m_KeepBlankPages ? "Yes" : "No");

		// expose the transient cached page count as an attribute
		element.setAttribute(
			"", 
			Integer.toString(m_CachedPageCount));

		// copy the attrs of the super class into that element too
		super.copyAttrs(element);
	}

    /**
     * Only the scalar fields are copied here, so the page list is whatever the base shallowCopy
     * leaves in place.
     */
    public Object shallowCopy()
        throws InstantiationException, IllegalAccessException
	{
        PageSequence copy = (PageSequence)super.shallowCopy();
		copy.m_MasterName = m_MasterName;
		copy.m_ResetPageCount = m_ResetPageCount;
		copy.m_KeepBlankPages = m_KeepBlankPages;
		// copy the transient field used for caching
		copy.m_CachedPageCount = m_CachedPageCount;
		return copy;
	}

    public void addPage(Page p)
	{
		// Add the given p into the page collection
		m_Page.add(p);
    }

    public void addPage(int index, Page p)
    {
        m_Page.add(index, p);
    }

    public void addAllPages(Collection<Page> c)
    {
        m_Page.addAll(c);
    }

    public int indexOfPage(Page p)
    {
        return m_Page.indexOf(p);
    }

    public void removePage(Page p)
    {
        m_Page.remove(p);
    }

    public void removeAllPages(Collection c)
    {
        m_Page.removeAll(c);
    }

    public void removeAllPages()
    {
        m_Page.clear();
    }

    /**
     * Indexes are zero-based; an index outside the list throws IndexOutOfBoundsException.
     */
    public Page getPage(int pageNumber)
	{
		// Get the indicate page from the page collection
		return m_Page.get(pageNumber);
    }

    public int getPageCount()
	{
		// Get the size of page collection
		return m_Page.size();
	}

	public Iterator<Page> getPageIterator()
	{
		// Get the page iterator from the page collection
		return m_Page.iterator();
	}

	/**
	 * Returns the live list, so changes made by the caller change this sequence's pages.
	 */
	public List<Page> getPageList()
	{
		// Get the page collection list
		return m_Page;
	}

	/**
	 * The given list is stored as is, without a copy, and may be null; dispose and the page
	 * methods then depend on it.
	 */
	public void setPageList(List<Page> pageList)
	{
		// Set the page collection list
		m_Page = pageList;
	}

	// Assessor and setter for m_MasterName
	public String getMasterName() { return m_MasterName; }
	public void setMasterName(String masterName) { m_MasterName = masterName; }

	// Assessor and setter for m_ResetPageCount
	public boolean isResetPageCount() { return m_ResetPageCount; }
	public void setResetPageCount(boolean resetPageCount) { m_ResetPageCount = resetPageCount; }

	// Assessor and setter for m_KeepBlankPages
	public boolean isKeepBlankPages() { return m_KeepBlankPages; }
	public void setKeepBlankPages(boolean keepBlankPages) { m_KeepBlankPages = keepBlankPages; }

	// get the cache page count
	public int getCachedPageCount() { return m_CachedPageCount; }

	// cache the current page count in a transient field
	public void setCachedPageCount(int cachedPageCount) { m_CachedPageCount = cachedPageCount; }

	// MEMBERS                                                                
	protected List<Page> m_Page = new ArrayList<Page>();
	protected String  m_MasterName;
	protected boolean m_ResetPageCount;
	protected boolean m_KeepBlankPages;
	/**
	 * Transient, so it is skipped by Java serialization, although the copy methods still carry it
	 * over.
	 */
	protected transient int m_CachedPageCount;
    
    // COPY
    public PageSequence deepCopy()
    {
        PageSequence c = new PageSequence();
        copyInto(c);
        return c;
    }

    /**
     * Base fields are copied first, then this class's fields. A fresh list is built so the copy
     * never shares pages with the original, and each page is deep-copied.
     */
    protected void copyInto(PageSequence c)
    {
        super.copyInto(c);

        c.m_MasterName = this.m_MasterName;
        c.m_ResetPageCount = this.m_ResetPageCount;
        c.m_KeepBlankPages = this.m_KeepBlankPages;
        // copy the cached page count
        c.m_CachedPageCount = this.m_CachedPageCount;

        // Replaces the list rather than clearing it, because the copy's list object may be shared.
        c.m_Page = new ArrayList<Page>();
        for(Page p : m_Page) {
            c.addPage(p.deepCopy());
        }
    }
    
}
