package com.alvator.tree;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

/**
 * A JTree that shows tool tips for its TNode rows.
 */
public class TreeEx extends JTree
{
    // We must enable tooltips on the tree for getToolTipText()
    // to be called
    public TreeEx()
    {
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public TreeEx(javax.swing.tree.TreeModel newModel)
    {
        super(newModel);
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    // Tool tip of the node under the mouse, falling back to its full name.
    public String getToolTipText(MouseEvent e)
    {
        String tip;
        Point p = e.getPoint();
        int selRow = getRowForLocation(p.x, p.y);
        TreePath path = getPathForLocation(p.x, p.y);
        // selRow is -1 when the pointer is not on a row, and path is then null, so this check also
        // guards the dereference.
        if (selRow != -1)
        {
            // Assumes every node of the model is a TNode.
            TNode tn = (TNode) path.getLastPathComponent();
            tip = tn.getToolTipText();
            if (tip != null)
                return tip;
            return tn.getFullName();
        }

        // Null shows no tool tip.
        return null;
    }
}
