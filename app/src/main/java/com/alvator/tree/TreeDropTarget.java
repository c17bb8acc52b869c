/*
 * Draws drag-and-drop feedback on a JTree while something is dragged over it, and records where a
 * drop would go. On each dragOver it finds the row nearest the cursor and sorts the cursor's
 * height within that row into above, below or on the node. It then either draws a line straight
 * onto the tree's Graphics or selects and expands the node, and it scrolls when the cursor nears
 * an edge. The last cursor point and insert kind are kept for subclasses to read, and lines are
 * erased by repainting the previously marked row, or the whole tree on exit and drop.
 */
package com.alvator.tree;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * The drop target class. This returns the context information of
 * the drop target - the bounds of the drop target, the drop target's
 * nearest node and the required type of insertion.
 */
public class TreeDropTarget extends DropTarget
{
    public TreeDropTarget(JTree tree)
    {
        m_Tree = tree;
    }

    @Override
    public void dragOver(DropTargetDragEvent evt)
    {
        Point location = evt.getLocation();
        updateDragMark(location);
        autoscroll(location);
    }

    public void dragExit(DropTargetDragEvent evt)
    {
        // Lines drawn through getGraphics are not part of normal painting, so a full repaint
        // erases any marker left behind.
        m_Tree.repaint();
    }

    @Override
    public void dragExit(DropTargetEvent dte)
    {
        super.dragExit(dte);
        m_Tree.repaint();
    }

    public void drop(DropTargetDropEvent evt)
    {
        m_Tree.repaint();
    }

    private void autoscroll(Point cursorLocation)
    {
        Rectangle visibleRect = m_Tree.getVisibleRect();
        // Inner rectangle is the visible area shrunk by AUTOSCROLL_INSET on each side. For a
        // visible area at 0,0 sized 200 by 300 it is 20,20 sized 160 by 260; a cursor at y 290
        // lies outside it, so a 40 by 40 box centred on the cursor, reaching down to y 310, is
        // scrolled into view.
        Rectangle r = new Rectangle(visibleRect.x + AUTOSCROLL_INSET,
                                 visibleRect.y + AUTOSCROLL_INSET,
                                 visibleRect.width - 2 * AUTOSCROLL_INSET,
                                 visibleRect.height - 2 * AUTOSCROLL_INSET);
        if (!r.contains(cursorLocation))
        {
            r = new Rectangle(cursorLocation.x - AUTOSCROLL_INSET,
                              cursorLocation.y - AUTOSCROLL_INSET,
                              2 * AUTOSCROLL_INSET,
                              2 * AUTOSCROLL_INSET);
            m_Tree.scrollRectToVisible(r);
        }
    }

    public void updateDragMark(Point currentPoint)
    {
        // If the mouse pointer is near the top or bottom of the closest
        // tree node, draw an insertion line; otherwise mark the node itself.
        m_MostRecentLocation = currentPoint;
        // If the tree has no rows, the closest path is null, the row is -1 and getPathForRow
        // returns null, so nothing is marked.
        int mouseRow = m_Tree.getRowForPath(
            m_Tree.getClosestPathForLocation(m_MostRecentLocation.x, m_MostRecentLocation.y));
        TreePath closestPath = m_Tree.getPathForRow(mouseRow);

        if (closestPath != null)
        {
            Rectangle rowBounds = m_Tree.getPathBounds(closestPath);
            m_MostRecentInsert = getInsert(rowBounds, m_MostRecentLocation.y);

            if (m_MostRecentInsert == INSERT_ABOVE)
                paintTopInsertMarker(m_MostRecentLocation);
            else if (m_MostRecentInsert == INSERT_BELOW)
                paintBottomInsertMarker(m_MostRecentLocation);
            else
                markNode(m_MostRecentLocation);
        }
    }
    
    public Point getMostRecentDragLocation()
    {
        return m_MostRecentLocation;
    }
    
    public int getMostRecentInsert()
    {
        return m_MostRecentInsert;
    }
    
    private void markNode(Point point)
    {
        TreePath path = m_Tree.getClosestPathForLocation(point.x, point.y);
        if (path != null)
        {
            // Repainting the row where the last line was drawn erases that line before the node is
            // selected.
            if (m_LastRowBounds != null)
                m_Tree.paintImmediately(m_LastRowBounds);

            m_Tree.setSelectionPath(path);
            m_Tree.expandPath(path);
        }
    }

    private void paintTopInsertMarker(Point point)
    {
        // Draw an insertion line at the top of the row under the mouse
        m_Tree.clearSelection();
        int mouseRow = m_Tree.getRowForPath(m_Tree.getClosestPathForLocation(point.x, point.y));
        TreePath closestPath = m_Tree.getPathForRow(mouseRow);

        if (closestPath != null)
        {
            Rectangle rowBounds = m_Tree.getPathBounds(closestPath);
            if (m_LastRowBounds != null)
                m_Tree.paintImmediately(m_LastRowBounds);

            // draw the horizontal 'above' insertion line
            if (rowBounds != null)
            {
                Graphics g = m_Tree.getGraphics();
                g.setColor(Color.black);
                int above = rowBounds.y;
                g.drawLine(rowBounds.x, above, rowBounds.x + rowBounds.width - 1, above);
                g.dispose();
            }
            m_LastRowBounds = rowBounds;
        }
    }

    private void paintBottomInsertMarker(Point point)
    {
        // Draw an insertion line at the bottom of the row under the mouse
        m_Tree.clearSelection();
        int mouseRow = m_Tree.getRowForPath(m_Tree.getClosestPathForLocation(point.x, point.y));
        TreePath closestPath = m_Tree.getPathForRow(mouseRow);

        if (closestPath != null)
        {
            Rectangle rowBounds = m_Tree.getPathBounds(closestPath);
            if (m_LastRowBounds != null)
                m_Tree.paintImmediately(m_LastRowBounds);

            // draw the horizontal 'below' insertion line
            if (rowBounds != null)
            {
                Graphics g = m_Tree.getGraphics();
                g.setColor(Color.black);

                // The last pixel row inside the row bounds, so the line stays within the row.
                int below = rowBounds.y + rowBounds.height - 1;
                g.drawLine(rowBounds.x, below, rowBounds.x + rowBounds.width - 1, below);
                g.dispose();
            }
            m_LastRowBounds = rowBounds;
        }
    }

    private int getInsert(Rectangle rowBounds, int y)
    {
        // With INSERT_MARGIN 4 and a row at y 100 of height 20: y up to 104 gives INSERT_ABOVE, y
        // from 116 gives INSERT_BELOW, and 105 to 115 gives INSERT_AT.
        if (y <= rowBounds.y + INSERT_MARGIN)
            return INSERT_ABOVE;
        else if (y >= rowBounds.y + rowBounds.height - INSERT_MARGIN)
            return INSERT_BELOW;
        else
            return INSERT_AT;
    }

    //region Data Members
    protected JTree                     m_Tree;
    private Rectangle                   m_LastRowBounds;
    private Point                       m_MostRecentLocation;
    /**
     * Holds 0 until the first updateDragMark call that finds a row.
     */
    private int                         m_MostRecentInsert;
    
    private static final int            INSERT_MARGIN           = 4;
    public static final int             INSERT_ABOVE            = 1;
    public static final int             INSERT_BELOW            = 2;
    public static final int             INSERT_AT               = 3;
    private static final int            AUTOSCROLL_INSET        = 20;
    //endregion
}
