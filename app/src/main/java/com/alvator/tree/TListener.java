/*
 * Turns mouse actions on a JTree into node actions. A popup trigger shows the menu of the node
 * under the pointer, and a double click calls that node's doDoubleClick. The constructor registers
 * the listener on the tree, and every node in the tree must be a TNode for the casts to hold.
 */
package com.alvator.tree;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TListener implements MouseListener {
    JTree m_Tree;

    public TListener(JTree tree) {
        m_Tree = tree;
        m_Tree.addMouseListener(this);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            doPopup(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            doPopup(e);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.isPopupTrigger()) {
            doPopup(e);
        } else if (e.getClickCount() == 2) {
            doDoubleClick(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {/* Dont care */}

    @Override
    public void mouseExited(MouseEvent e) {/* Dont care */}

    private void doPopup(MouseEvent e) {
        Point p = e.getPoint();
        int rowIndex = m_Tree.getRowForLocation(p.x, p.y);
        TreePath path = m_Tree.getPathForLocation(p.x, p.y);
        // -1 means there is no row under the pointer, and the event is then left alone; over a row
        // the event is consumed even when the node has no menu.
        if (rowIndex != -1) {
            JPopupMenu popup = ((TNode) path.getLastPathComponent()).getPopupMenu();
            if (popup != null) {
                popup.show(m_Tree, p.x, p.y);
            }
            e.consume();
        }
    }

    private void doDoubleClick(MouseEvent e) {
        Point p = e.getPoint();
        int rowIndex = m_Tree.getRowForLocation(p.x, p.y);
        TreePath path = m_Tree.getPathForLocation(p.x, p.y);
        if (rowIndex != -1) {
            ((TNode) path.getLastPathComponent()).doDoubleClick();
            e.consume();
        }
    }
}
