/*
 * Inner tree node that keeps its children in an ordered list; TModel reads them through
 * getChildAt, getChildCount and getIndex, and callers change them with addChild, removeChild and
 * removeAllChildren.
 */
package com.alvator.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

/**
 * Non-leaf node
 */
public class TParent extends TLeaf
{
    public TParent(TParent parent, String name, Icon icon)
    {
        super(parent, name, icon);
    }

    @Override
    public boolean getAllowsChildren()
    {
        return true;
    }

    @Override
    public TNode getChildAt(int index)
    {
        return m_Children.get(index);
    }

    @Override
    public List<TNode> getChildren()
    {
        // Callers get a read-only view that still shows later adds and removes.
        return Collections.unmodifiableList(m_Children);
    }

    @Override
    public int getChildCount()
    {
        return m_Children.size();
    }

    @Override
    public int getIndex(TNode node)
    {
        return m_Children.indexOf(node);
    }

    @Override
    public boolean isLeaf()
    {
        return false;
    }

    @Override
    public String getToolTipText()
    {
        return null;
    }

    public void addChild(TNode node)
    {
        // Appends at the end; duplicates are allowed and no model event is fired.
        m_Children.add(node);
    }

    public void removeChild(TNode node)
    {
        assert(node != null);
        // Removes only the first occurrence, found by equals; a node that isn't present is
        // ignored.
        m_Children.remove(node);
    }

    public void removeAllChildren()
    {
        m_Children.clear();
    }

    @Override
    public void sortChildren(Comparator<TNode> comparator)
    {
        // Sorts this level and then recurses into every child, so the whole subtree ends up in
        // comparator order.
        Collections.sort(m_Children, comparator);
        for (TNode child: m_Children)
        {
            child.sortChildren(comparator);
        }
    }

    protected final List<TNode>     m_Children   = new ArrayList<TNode>();
}
