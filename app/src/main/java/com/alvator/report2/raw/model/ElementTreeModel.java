/*
 * Lets a Swing tree view show a raw element hierarchy. Any IRawElementHolder is a branch and any
 * other node is a leaf, with children read straight from the holder. Code that changes the
 * hierarchy builds a path with getTreePath and calls one of the public fire methods. Each of those
 * marks the model dirty and then notifies every registered listener. The dirty flag is cleared
 * only through setDirty.
 */
package com.alvator.report2.raw.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ElementTreeModel implements TreeModel {
    
    public ElementTreeModel(IRawElementHolder root) {
        m_Root = root;
    }
    
    public boolean isDirty() {
        return m_IsDirty;
    }
    
    public void setDirty(boolean isDirty) {
        m_IsDirty = isDirty;
    }

    public synchronized void addTreeModelListener(TreeModelListener l) {
        m_Listeners.add(l);
    }

    public synchronized void removeTreeModelListener(TreeModelListener l) {
        m_Listeners.remove(l);
    }

    /**
     * The parent is cast without a check, so callers must pass a holder; isLeaf reports every
     * non-holder as a leaf.
     */
    public Object getChild(Object parent, int index) {
        return ((IRawElementHolder)parent).getRawElement(index);
    }
    
    public int getChildCount(Object parent) {
        if (!(parent instanceof IRawElementHolder))
            return 0;
        return ((IRawElementHolder)parent).getRawElementCount();
    }

    /**
     * Returns -1 when the child is not a RawModelElement or there is no parent, which is what
     * TreeModel expects for an unknown child.
     */
    public int getIndexOfChild(Object parent, Object child) {
        if (child instanceof RawModelElement && parent != null)
            return ((IRawElementHolder)parent).indexOfRawElement((RawModelElement)child);
        return -1;
    }

    public Object getRoot() {
        return m_Root;
    }
    
    public boolean isLeaf(Object node) {
        return ! (node instanceof IRawElementHolder);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    	// this is OK, we don't allow this change
    }

    /**
     * Walks up the parents, inserting each one at the front, so the root comes first: element E
     * under holder H under root R gives [R, H, E]. An element with no parent yields a one-node
     * path.
     */
    public TreePath getTreePath(RawModelElement element) {
        List path = new ArrayList();
        path.add(0, element);
        IRawElementHolder parent = element.getParent();
        while (parent != null) {
            path.add(0, parent);
            parent = parent.getParent();
        }
        Object[] path_array = new Object[path.size()];
        path.toArray(path_array);
        return new TreePath(path_array);
    }
    
    /**
     * The indices and children arrays must match position for position, as TreeModelEvent
     * requires.
     */
    public void fireInsertedEvent(TreePath parentPath, int[] indices, Object[] children) {
    	m_IsDirty = true;
        fireInsertedEvent(new TreeModelEvent(this, parentPath, indices, children));
    }
    
    public void fireRemovedEvent(TreePath parentPath, int[] indices, Object[] children) {
    	m_IsDirty = true;
        fireRemovedEvent(new TreeModelEvent(this, parentPath, indices, children));
    }
    
    public void fireChangedEvent(TreePath parentPath, int[] indices, Object[] children) {
    	m_IsDirty = true;
        fireChangedEvent(new TreeModelEvent(this, parentPath, indices, children));
    }
    
    /**
     * This variant and the two below send only the parent path, with no indices or children.
     */
    public void fireInsertedEvent(TreePath parentPath) {
    	m_IsDirty = true;
        fireInsertedEvent(new TreeModelEvent(this, parentPath));
    }
    
    public void fireRemovedEvent(TreePath parentPath) {
    	m_IsDirty = true;
        fireRemovedEvent(new TreeModelEvent(this, parentPath));
    }
    
    public void fireChangedEvent(TreePath parentPath) {
    	m_IsDirty = true;
        fireChangedEvent(new TreeModelEvent(this, parentPath));
    }

    /**
     * For changes too broad to describe by index; listeners should reload everything below
     * parentPath.
     */
    public void fireStructureChangedEvent(TreePath parentPath) {
    	m_IsDirty = true;
        fireStructureChangedEvent(new TreeModelEvent(this, parentPath));
    }

    /**
     * Listeners are called in the order they were registered.
     */
    private void fireInsertedEvent(TreeModelEvent e) {
        Iterator it = m_Listeners.iterator();
        while (it.hasNext())
            ((TreeModelListener)it.next()).treeNodesInserted(e);
    }
    
    private void fireRemovedEvent(TreeModelEvent e) {
        Iterator it = m_Listeners.iterator();
        while (it.hasNext())
            ((TreeModelListener)it.next()).treeNodesRemoved(e);
    }
    
    private void fireChangedEvent(TreeModelEvent e) {
        Iterator it = m_Listeners.iterator();
        while (it.hasNext())
            ((TreeModelListener)it.next()).treeNodesChanged(e);
    }

    private void fireStructureChangedEvent(TreeModelEvent e) {
        Iterator it = m_Listeners.iterator();
        while (it.hasNext())
            ((TreeModelListener)it.next()).treeStructureChanged(e);
    }

    /**
     * A list, so the same listener can be registered twice; remove drops only the first match.
     */
    private List<TreeModelListener> m_Listeners = new ArrayList<TreeModelListener>();
    private IRawElementHolder m_Root;
    /**
     * Set by every fire method and never reset here; only setDirty(false) clears it.
     */
    private boolean m_IsDirty;
}
