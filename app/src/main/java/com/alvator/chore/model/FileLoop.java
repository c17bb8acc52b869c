/*
 * Models a composite task that iterates over files in a folder, optionally recursing, with an
 * ordered list of FileCriteria filters and a parameter name that defaults to FileName. Loading and
 * disposal reach every criteria, with loading running the CompositeTask step first. A deep copy
 * gets its own copy of each criteria, and the criteria methods are thin wrappers over one list.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class FileLoop extends CompositeTask implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "file-loop";
	}
	public void loaded()
	{
		super.loaded();
		for (Iterator i = m_Criteria.iterator(); i.hasNext();)
		{
			IBean obj = (IBean) i.next();
			obj.loaded();
		}
	}
	/**
	 * Sets the list to null afterwards, so loaded and the criteria methods must not be called on a
	 * disposed loop.
	 */
	public void dispose()
	{
		if (m_Criteria != null)
		{
			for (Iterator i = m_Criteria.iterator(); i.hasNext();)
			{
				IBean obj = (IBean) i.next();
				obj.dispose();
			}
		}
		m_Criteria = null;
	}
	/**
	 * Recursive is always written, as Yes or No; folder and parameter name are written only when
	 * non-null.
	 */
	public void copyAttrs(Element elem)
	{
		if (m_Folder != null)
			elem.setAttribute("folder", m_Folder);
		elem.setAttribute("recursive", (m_Recursive) ? "Yes" : "No");
		if (m_ParameterName != null)
			elem.setAttribute("parameter-name", m_ParameterName);
		super.copyAttrs(elem);
	}
	/**
	 * Copies the scalar fields only; the criteria list is not copied here.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		FileLoop copy = (FileLoop) super.shallowCopy();
		copy.m_Folder = m_Folder;
		copy.m_Recursive = m_Recursive;
		copy.m_ParameterName = m_ParameterName;
		return copy;
	}
	public String getTypeName()
	{
		return "FileLoop";
	}
	public void addCriteria(FileCriteria o)
	{
		m_Criteria.add(o);
	}
	/**
	 * List.add throws IndexOutOfBoundsException when the index is below zero or above the current
	 * count.
	 */
	public void addCriteria(int index, FileCriteria o)
	{
		m_Criteria.add(index, o);
	}
	public void addAllCriterias(Collection<FileCriteria> c)
	{
		m_Criteria.addAll(c);
	}
	/**
	 * FileCriteria defines no equals, so this method and the remove methods match by identity, not
	 * by field values.
	 */
	public int indexOfCriteria(FileCriteria o)
	{
		return m_Criteria.indexOf(o);
	}
	public void removeCriteria(FileCriteria o)
	{
		m_Criteria.remove(o);
	}
	public void removeAllCriterias(Collection c)
	{
		m_Criteria.removeAll(c);
	}
	public void removeAllCriterias()
	{
		m_Criteria.clear();
	}
	public FileCriteria getCriteria(int index)
	{
		return m_Criteria.get(index);
	}
	public int getCriteriaCount()
	{
		return m_Criteria.size();
	}
	public Iterator<FileCriteria> getCriteriaIterator()
	{
		return m_Criteria.iterator();
	}
	/**
	 * Returns the live list, so changes made through it alter this loop's criteria.
	 */
	public List<FileCriteria> getCriteriaList()
	{
		return m_Criteria;
	}
	/**
	 * Stores the given list itself, so later changes the caller makes to that list show up here.
	 */
	public void setCriteriaList(List<FileCriteria> list)
	{
		m_Criteria = list;
	}
	public String getFolder()
	{
		return m_Folder;
	}
	public void setFolder(String folder)
	{
		m_Folder = folder;
	}
	public boolean isRecursive()
	{
		return m_Recursive;
	}
	public void setRecursive(boolean recursive)
	{
		m_Recursive = recursive;
	}
	public String getParameterName()
	{
		return m_ParameterName;
	}
	public void setParameterName(String name)
	{
		m_ParameterName = name;
	}
	public FileLoop deepCopy()
	{
		FileLoop copy = new FileLoop();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(FileLoop copy)
	{
		super.copyInto(copy);
		copy.m_Folder = m_Folder;
		copy.m_Recursive = m_Recursive;
		copy.m_ParameterName = m_ParameterName;
		// A fresh list holds deep copies, so editing the copy's criteria never reaches the
		// original.
		copy.m_Criteria = new ArrayList<FileCriteria>();
		FileCriteria subCopy;
		for (Iterator<FileCriteria> i = m_Criteria.iterator(); i.hasNext();)
		{
			FileCriteria obj = i.next();
			subCopy = obj.deepCopy();
			copy.addCriteria(subCopy);
		}
	}
	protected List<FileCriteria> m_Criteria = new ArrayList<FileCriteria>();
	protected String m_Folder;
	protected boolean m_Recursive;
	protected String m_ParameterName = "FileName";
}
