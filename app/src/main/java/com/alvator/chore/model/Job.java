/*
 * Models the root job task and owns the tree model that views its task hierarchy. The dirty flag
 * lives in that model, so setDirty and isDirty on the job and the model's fire methods share one
 * state. Children come from ITaskHolder and child indexes from CompositeTask. getTreePath walks
 * parent links up to the root to build the path an event needs. Listeners are added and removed
 * under the model's lock, and each fire method works on a snapshot of the list.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The root task of a job file: its tasks run in order. A job has no parent, so it keeps the dirty
 * state of the whole tree (in its tree model) and serves as the root of that model.
 */
public class Job extends CompositeTask implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "job";
	}
	/**
	 * Adding the tasks while reading marks the tree changed; a job just read is clean.
	 */
	public void loaded()
	{
		super.loaded();
		m_TreeModel.setDirty(false);
	}
	public void copyAttrs(Element elem)
	{
		super.copyAttrs(elem);
	}
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (Job) super.shallowCopy();
	}
	public String getTypeName()
	{
		return "Job";
	}
	public void setDirty(boolean dirty)
	{
		// Stored in the tree model, so marking the job clean also clears the flag set by fire
		// events.
		m_TreeModel.setDirty(dirty);
	}
	public boolean isDirty()
	{
		return m_TreeModel.isDirty();
	}
	public MyTreeModel getTreeModel()
	{
		return m_TreeModel;
	}
	public Job deepCopy()
	{
		Job copy = new Job();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(Job copy)
	{
		super.copyInto(copy);
	}

	/**
	 * Made with this job as its root, so getRoot returns the job. deepCopy builds a new Job and
	 * thus a new model with no listeners.
	 */
	private MyTreeModel m_TreeModel = new MyTreeModel(this);

	/**
	 * A minimal TreeModel over the task hierarchy. Any fire method marks the model dirty before
	 * listeners are told.
	 */
	public static class MyTreeModel implements TreeModel
	{
		public MyTreeModel(Object root)
		{
			m_Root = root;
		}
		public boolean isDirty()
		{
			return m_IsDirty;
		}
		public void setDirty(boolean isDirty)
		{
			m_IsDirty = isDirty;
		}
		public synchronized void addTreeModelListener(TreeModelListener l)
		{
			m_Listeners.add(l);
		}
		public synchronized void removeTreeModelListener(TreeModelListener l)
		{
			m_Listeners.remove(l);
		}
		public Object getChild(Object parent, int index)
		{
			// There is no type check here, unlike getChildCount: callers pass only nodes for which
			// isLeaf is false, otherwise the cast throws.
			return ((ITaskHolder) parent).getTask(index);
		}
		public int getChildCount(Object parent)
		{
			// Leaves report zero children, which matches isLeaf.
			if (!(parent instanceof ITaskHolder))
				return 0;
			return ((ITaskHolder) parent).getTaskCount();
		}
		public int getIndexOfChild(Object parent, Object child)
		{
			// Returns -1 for a parent that is not a CompositeTask or a child that is not a Task,
			// the TreeModel value for a child that is not found.
			if (!(parent instanceof CompositeTask) || !(child instanceof Task))
				return -1;
			return ((CompositeTask) parent).indexOfTask((Task) child);
		}
		public Object getRoot()
		{
			return m_Root;
		}
		public boolean isLeaf(Object node)
		{
			return !(node instanceof ITaskHolder);
		}
		public void valueForPathChanged(TreePath path, Object newValue)
		{
		}
		/**
		 * Builds the path root first: a task inside a loop inside a job gives [job, loop, task],
		 * since each parent is inserted at the front.
		 */
		public TreePath getTreePath(Task task)
		{
			List<Object> lst = new ArrayList<Object>();
			lst.add(0, task);
			CompositeTask parent = task.getParent();
			while (parent != null)
			{
				lst.add(0, parent);
				parent = parent.getParent();
			}
			return new TreePath(lst.toArray());
		}
		public void fireInsertedEvent(TreePath parentPath, int[] changed, Object[] objChanged)
		{
			// Set before listeners run, so a listener that checks isDirty already sees the change.
			m_IsDirty = true;
			TreeModelEvent e = new TreeModelEvent(this, parentPath, changed, objChanged);
			for (TreeModelListener l : listeners())
				l.treeNodesInserted(e);
		}
		public void fireRemovedEvent(TreePath parentPath, int[] changed, Object[] objChanged)
		{
			m_IsDirty = true;
			TreeModelEvent e = new TreeModelEvent(this, parentPath, changed, objChanged);
			for (TreeModelListener l : listeners())
				l.treeNodesRemoved(e);
		}
		public void fireStructureChangedEvent(TreePath parentPath)
		{
			m_IsDirty = true;
			TreeModelEvent e = new TreeModelEvent(this, parentPath);
			for (TreeModelListener l : listeners())
				l.treeStructureChanged(e);
		}
		private synchronized List<TreeModelListener> listeners()
		{
			// The copy is taken under the lock. Listeners can then add or remove listeners during
			// a fire without a ConcurrentModificationException, and the lock is not held while
			// they run.
			return new ArrayList<TreeModelListener>(m_Listeners);
		}

		private Object m_Root;
		private boolean m_IsDirty;
		private List<TreeModelListener> m_Listeners = new ArrayList<TreeModelListener>();
	}
}
