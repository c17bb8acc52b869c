/*
 * Base for tasks that own an ordered list of child tasks. Each add and remove keeps the child's
 * parent link in step. When getTreeModel returns a model, each add and remove also fires a tree
 * event: single inserts and removals report the child's index, and bulk changes report a structure
 * change at this node. loaded and dispose are passed down to every child, and copies rebuild the
 * list from deep copies.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * CompositeTask.java
 *
 */


public abstract class CompositeTask extends Task implements IBean,ITaskHolder
{
	public static boolean isHidden(String attrName)
	{
		return false;
	}

	/**
	 * This is the live list, so changes made through getTaskList bypass the parent links and tree
	 * events.
	 */
	protected List<Task> m_Task;

	public CompositeTask()
	{
		m_Task = new ArrayList<Task>();
	}

	public String getTagName()
	{
		return "composite-task";
	}

	public void loaded() 
	{
		super.loaded();
		for (Iterator i=m_Task.iterator();i.hasNext();)
			((IBean)i.next()).loaded();
	}

	public void dispose() 
	{
		if (m_Task != null)
		{
			for (Iterator i=m_Task.iterator();i.hasNext();)
				((IBean)i.next()).dispose();
		}
		m_Task = null;
	}

	public void copyAttrs(Element root)
	{
		super.copyAttrs(root);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (CompositeTask)super.shallowCopy();
	}

	public void addTask(Task o)
	{
		m_Task.add(o);
		o.setParent(this);
		Job.MyTreeModel model = getTreeModel();
		if (model != null)
		{
			// The index is looked up after the insert, so the event reports the child's position
			// in the list.
			int index = m_Task.indexOf(o);
			model.fireInsertedEvent(model.getTreePath(this),new int[]{index},new Object[]{o});
		}
	}

	public void addTask(int index, Task o)
	{
		m_Task.add(index,o);
		o.setParent(this);
		Job.MyTreeModel model = getTreeModel();
		if (model != null)
		{
			int newIndex = m_Task.indexOf(o);
			model.fireInsertedEvent(model.getTreePath(this),new int[]{newIndex},new Object[]{o});
		}
	}

	public void addAllTasks(Collection<Task> c)
	{
		m_Task.addAll(c);
		for (Task o : c)
			o.setParent(this);
		Job.MyTreeModel model = getTreeModel();
		if (model != null)
			model.fireStructureChangedEvent(model.getTreePath(this));
	}

	public int indexOfTask(Task o)
	{
		return m_Task.indexOf(o);
	}

	public void removeTask(Task o)
	{
		// The index is taken before removal, because afterwards the task can no longer be found in
		// the list.
		int index = m_Task.indexOf(o);
		m_Task.remove(o);
		o.setParent(null);
		Job.MyTreeModel model = getTreeModel();
		if (model != null)
			model.fireRemovedEvent(model.getTreePath(this),new int[]{index},new Object[]{o});
	}

	public void removeAllTasks(Collection c)
	{
		m_Task.removeAll(c);
		for (Object o : c)
			((Task)o).setParent(null);
		Job.MyTreeModel model = getTreeModel();
		if (model != null)
			model.fireStructureChangedEvent(model.getTreePath(this));
	}

	public void removeAllTasks()
	{
		for (Task o : m_Task)
			o.setParent(null);
		m_Task.clear();
		Job.MyTreeModel model = getTreeModel();
		if (model != null)
			model.fireStructureChangedEvent(model.getTreePath(this));
	}

	public Task getTask(int index)
	{
		return m_Task.get(index);
	}

	public int getTaskCount()
	{
		return m_Task.size();
	}

	public Iterator<Task> getTaskIterator()
	{
		return m_Task.iterator();
	}

	public List<Task> getTaskList()
	{
		return m_Task;
	}

	public void setTaskList(List<Task> list)
	{
		// Replaces the list as given and does not set the parent of the tasks in it.
		m_Task = list;
		Job.MyTreeModel model = getTreeModel();
		if (model != null)
			model.fireStructureChangedEvent(model.getTreePath(this));
	}

	public abstract CompositeTask deepCopy();

	protected void copyInto(CompositeTask o)
	{
		super.copyInto(o);
		// The copy starts from an empty list and is filled through addTask, so each copied child
		// keeps its order and gets the copy as its parent.
		o.m_Task = new ArrayList<Task>();
		for (Task o2 : m_Task)
			o.addTask(o2.deepCopy());
	}

}
