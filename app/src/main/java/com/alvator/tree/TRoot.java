/*
 * Top node of a tree: it has no parent, its tree path holds only itself, and it keeps the TModel
 * that owns it.
 */
package com.alvator.tree;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

/**
 * Root node
 */
public class TRoot extends TParent
{
    public TRoot(String name, Icon icon)
    {
        super(null, name, icon);
    }

    public void setModel(TModel model)
    {
        m_Model = model;
    }

    @Override
    public TreePath getTreePath()
    {
        return new TreePath(this);
    }


    @Override
    public TModel getTreeModel()
    {
        return m_Model;
    }

    private TModel          m_Model;
}
