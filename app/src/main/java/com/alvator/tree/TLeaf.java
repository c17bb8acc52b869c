/*
 * A tree node without children that reports itself to its parent and to the tree model. The
 * constructor adds the leaf to a non-null parent. The tree path and the full name are built by
 * walking the parents up to the root. fireChanged and fireStructureChanged post their model events
 * onto the Swing event thread.
 */
package com.alvator.tree;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class TLeaf implements TNode {
    protected TParent m_Parent;
    protected String m_Name;
    protected Icon m_Icon;

    public TLeaf(TParent parent, String name, Icon icon) {
        m_Parent = parent;
        m_Name = name;
        m_Icon = icon;
        if (m_Parent != null) {
            m_Parent.addChild(this);
        }
    }

    @Override
    public String toString() {
        return (getName());
    }

    public String getRenderableName() {
        return (getName());
    }

    public Icon getRenderableIcon() {
        return (m_Icon);
    }

    @Override
    public String getName() {
        return (m_Name);
    }

    public Icon getIcon(boolean open) {
        return (null);
    }

    @Override
    public TreePath getTreePath() {
        // Each ancestor is inserted at the front, so the path runs from the root first to this
        // leaf last, for example root, folder, leaf.
        List list = new ArrayList();

        list.add(this);
        TNode parent = getParent();
        while (parent != null) {
            list.add(0, parent);
            parent = parent.getParent();
        }
        Object[] array = new Object[list.size()];
        list.toArray(array);
        return new TreePath(array);
    }

    @Override
    public TModel getTreeModel() {
        // Needs a parent, because the model is found through the parent chain.
        return (m_Parent.getTreeModel());
    }

    @Override
    public JPopupMenu getPopupMenu() {
        return (null);
    }

    @Override
    public void doDoubleClick() {}

    @Override
    public String getFullName() {
        // An empty parent name means no prefix, so the leaf's name stands alone; otherwise parent
        // a and leaf b give a/b where the separator is /.
        String parent = m_Parent.getFullName();
        if (parent.length() == 0) {
            return (m_Name);
        } else {
            return (parent + File.separator + m_Name);
        }
    }

    public boolean getAllowsChildren() {
        return (false);
    }

    @Override
    public TNode getChildAt(int childIndex) {
        return (null);
    }

    @Override
    public List<TNode> getChildren() {
        return (Collections.emptyList());
    }

    @Override
    public int getChildCount() {
        return (0);
    }

    @Override
    public int getIndex(TNode node) {
        return (-1);
    }

    @Override
    public TNode getParent() {
        return (m_Parent);
    }

    @Override
    public boolean isLeaf() {
        return (true);
    }

    @Override
    public String getToolTipText() {
        return (null);
    }

    @Override
    public void fireChanged() {
        // invokeLater runs the notification later on the event thread, so listeners see it only
        // after the current call returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TModel model = getTreeModel();
                if (m_Parent == null) {
                    model.fireChangedEvent(getTreePath());
                } else {
                    // The index is looked up when the runnable runs, so it reflects the parent's
                    // children at that moment.
                    int childIndex = m_Parent.getIndex(TLeaf.this);
                    model.fireChangedEvent(m_Parent.getTreePath(), new int[]{childIndex}, new Object[]{TLeaf.this});
                }
            }
        });
    }

    public void fireStructureChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getTreeModel().fireStructureChangedEvent(getTreePath());
            }
        });
    }

    @Override
    public void sortChildren(Comparator<TNode> comparator) {}
}
