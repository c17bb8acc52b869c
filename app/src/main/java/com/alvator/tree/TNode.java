package com.alvator.tree;

import java.util.Comparator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * This is the main interface used by TModel for the nodes of a tree.
 * The methods are implemented by the classes which implement this interface.
 *
 */
public interface TNode
{

    /**
     * TModel answers JTree's child queries through getChildAt, getChildCount and getIndex.
     */
    List<TNode> getChildren();

    TNode getChildAt(int index);

    int getChildCount();

    TNode getParent();

    int getIndex(TNode node);

    String getName();

    String getFullName();

    JPopupMenu getPopupMenu();

    boolean isLeaf();

    void doDoubleClick();

    TreePath getTreePath();

    TModel getTreeModel();
    
    /**
     * TreeEx shows this as the tool tip, or getFullName when it is null.
     */
    String getToolTipText();
    
    /**
     * Sort the children
     */
    void sortChildren(Comparator<TNode> comparator);

    void fireChanged();
}
