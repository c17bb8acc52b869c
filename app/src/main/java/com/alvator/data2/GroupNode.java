/*
 * Builds a tree of named groups, each carrying a start and stop pair. The root sits at level -1
 * and each child is one level below its parent. Constructors that take a parent add the new node
 * to that parent's child list. The temporary constructor makes a detached node with no parent.
 */
package com.alvator.data2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupNode extends DataGroup
{
	protected final GroupNode m_Parent;
	protected List<GroupNode> m_Children;
	protected int m_Start;
	protected int m_Stop;

	public GroupNode()
	{
		super(-1, "Root");
		m_Parent = null;
	}

	public GroupNode(GroupNode parent, String name)
	{
		super(parent.getLevel()+1, name);
		m_Parent = parent;
		m_Parent.addGroup(this);
	}
	
	public GroupNode(GroupNode parent, String name, int start, int stop)
	{
		super(parent.getLevel()+1, name);
		m_Parent = parent;
		m_Start = start;
		m_Stop = stop;
		m_Parent.addGroup(this);
	}

	public GroupNode(int start, int stop)
	{
		super(-1, "Temporary");
		m_Parent = null;
		m_Start = start;
		m_Stop = stop;
	}

	
	public void addGroup(GroupNode group)
	{
		if (m_Children == null)
		{
			// The list is created on the first add, so hasChildren is true once any child has been
			// added.
			m_Children = new ArrayList<GroupNode>(); 
		}
		m_Children.add(group);
	}

	public void removeGroup(GroupNode group)
	{
		if (m_Children != null)
		{
			m_Children.remove(group);
		}
	}

	public void setName(String name)
	{
		super.setName(name);
	}

	public boolean hasChildren()
	{
		return m_Children != null;
	}

	
	public Iterator<GroupNode> getChildIterator()
	{
		// Callers must check hasChildren first, since the list is null for a node that never had a
		// child.
		return m_Children.iterator();
	}
	
	public List<GroupNode> getChildList()
	{
		return m_Children;
	}
	
	public void setStart(int start)
	{
		m_Start = start;
	}

	public int getStart()
	{
		return m_Start;
	}
	
	public void setStop(int stop)
	{
		m_Stop = stop;
	}

	public int getStop()
	{
		return m_Stop;
	}
	
	public GroupNode getParent()
	{
		return m_Parent;
	}
	
	public String toString()
	{
		return "Group " + m_Name + " depth=" + m_Level + " start=" + m_Start + " stop=" + m_Stop + " hasChildren=" + hasChildren();
	}
}
