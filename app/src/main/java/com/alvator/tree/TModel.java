/*
 * Adapts a tree of TNode objects to Swing's TreeModel so a JTree can display it, and passes change
 * notifications to registered listeners. The root is a TRoot that is given a reference back to
 * this model, so nodes can reach it through getTreeModel and fire events. Every query casts its
 * arguments to TNode and delegates to that node. Every public fire method wraps its arguments in a
 * TreeModelEvent and hands it to a private overload, which calls the matching method on each
 * listener in the order they were added.
 */
package com.alvator.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * This is a generic TreeModel meant to be used together with TNode and all subclasses of TNode.
 *
 */
public class TModel implements javax.swing.tree.TreeModel 
{

    /**
     * Stays null after the no-argument constructor until setRoot is called, so getRoot returns
     * null in the meantime.
     */
    TRoot                           m_RootNode;

    public TModel()
    {

    }


    public TModel(TRoot root)
    {
        m_RootNode = root;
        // Registering this model on the root is what lets TRoot.getTreeModel return it.
        m_RootNode.setModel(this);
    }

    public void setRoot(TRoot root)
    {
        m_RootNode = root;
        // Replacing the root fires no event here, so listeners learn of it only if a
        // structure-changed event is fired afterwards.
        m_RootNode.setModel(this);
    }

    public synchronized void addTreeModelListener(TreeModelListener l) 
    {
        m_Listeners.add(l);
    }

    public Object getChild(Object parent, int index) 
    {
        // An argument that isn't a TNode throws ClassCastException here and in the other query
        // methods.
        return ((TNode)parent).getChildAt(index);
    }

    public int getChildCount(Object parent) 
    {
        return ((TNode)parent).getChildCount();
    }

    public int getIndexOfChild(Object parent, Object child) 
    {
        // Returns whatever the node's getIndex gives, which for a TParent is -1 when child is not
        // one of its children.
        return ((TNode)parent).getIndex((TNode)child);
    }

    public Object getRoot() 
    {
        return m_RootNode;
    }

    public boolean isLeaf(Object node) 
    {
        TNode tnode = (TNode) node;
        return tnode.isLeaf();
    }

    public synchronized void removeTreeModelListener(TreeModelListener l) 
    {
        m_Listeners.remove(l);
    }

    public void valueForPathChanged(TreePath path, Object newValue) 
    {
        //Not needed
    }
    
    /**
     * Node inserted into tree
     */
    public void fireInsertedEvent(TreePath path, int[] index, Object[] children)
    {
        // index and children should match slot for slot: each index is the position, under the
        // node at path, of the child in the same slot.
        TreeModelEvent tme = new TreeModelEvent(this, path, index, children);
        fireInsertedEvent(tme);
    }

    /**
     * Node deleted from tree
     */
    public void fireRemovedEvent(TreePath path, int[] index, Object[] children)
    {
        TreeModelEvent tme = new TreeModelEvent(this, path, index, children);
        fireRemovedEvent(tme);
    }

    /**
     * Node changed in tree
     */
    public void fireChangedEvent(TreePath path, int[] index, Object[] children)
    {
        TreeModelEvent tme = new TreeModelEvent(this, path, index, children);
        fireChangedEvent(tme);
    }

    /**
     * Node inserted into tree
     */
    public void fireInsertedEvent(TreePath path)
    {
        // With only a path, the event carries no child indices or children.
        TreeModelEvent tme = new TreeModelEvent(this, path);
        fireInsertedEvent(tme);
    }

    /**
     * Node deleted from tree
     */
    public void fireRemovedEvent(TreePath path)
    {
        TreeModelEvent tme = new TreeModelEvent(this, path);
        fireRemovedEvent(tme);
    }

    /**
     * Node changed in tree
     */
    public void fireChangedEvent(TreePath path)
    {
        TreeModelEvent tme = new TreeModelEvent(this, path);
        fireChangedEvent(tme);
    }

    public void fireStructureChangedEvent(TreePath path)
    {
        TreeModelEvent tme = new TreeModelEvent(this, path);
        fireStructureChangedEvent(tme);
    }


    private void fireInsertedEvent(TreeModelEvent tme)
    {
        // Listeners are called in the order they were added; a listener that adds or removes
        // listeners during this loop makes the iterator throw ConcurrentModificationException.
        Iterator<TreeModelListener> it = m_Listeners.iterator();
        while (it.hasNext()) 
        {
            TreeModelListener tml = it.next();
            tml.treeNodesInserted(tme);
        }
    }

    private void fireRemovedEvent(TreeModelEvent tme)
    {
        Iterator<TreeModelListener> it = m_Listeners.iterator();
        while (it.hasNext()) 
        {
            TreeModelListener tml = it.next();
            tml.treeNodesRemoved(tme);
        }
    }

    private void fireChangedEvent(TreeModelEvent tme)
    {
        Iterator<TreeModelListener> it = m_Listeners.iterator();
        while (it.hasNext()) 
        {
            TreeModelListener tml = it.next();
            tml.treeNodesChanged(tme);
        }
    }

    private void fireStructureChangedEvent(TreeModelEvent tme)
    {
        Iterator<TreeModelListener> it = m_Listeners.iterator();
        while (it.hasNext()) 
        {
            TreeModelListener tml = it.next();
            tml.treeStructureChanged(tme);
        }
    }

    /**
     * Changed only inside the synchronized add and remove methods; duplicates are kept, so a
     * listener added twice is notified twice, and remove drops one occurrence.
     */
    List<TreeModelListener>         m_Listeners       = new ArrayList<TreeModelListener>();

}
