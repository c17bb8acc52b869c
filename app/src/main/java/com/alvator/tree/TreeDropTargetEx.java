/*
 * Adds acceptance rules and the drop itself to TreeDropTarget, leaving all knowledge of the
 * dragged data to an ITreeManipulation. While dragging, it lets the base class draw the marker and
 * store the cursor point and insert kind. It then asks the manipulation to resolve the dragged
 * element and the element at the target row, and whether that pairing is allowed. On drop it
 * repeats the check with the same stored values and, if the pairing is allowed, copies or
 * disconnects the element before adding it at the target.
 */
package com.alvator.tree;

import com.alvator.arch.ElxLoggerJ;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JTree;

/**
 * A tree DropTarget that performs helpful tree manipulation functions during
 * drag/drop operations.
 *
 */
public class TreeDropTargetEx<T> extends TreeDropTarget
{
    public TreeDropTargetEx(JTree tree, ITreeManipulation<T> manipulation)
    {
        super(tree);
        
        m_Manipulation = manipulation;
    }

    public void dragEnter(DropTargetDragEvent evt)
    {
        Point location = evt.getLocation();
        int draggedOverRow = m_Tree.getRowForLocation(location.x, location.y);
        // getRowForLocation gives -1 when the cursor is not on a row, so a drag entering over
        // empty tree space is rejected.
        if (draggedOverRow >= 0 &&
            evt.isDataFlavorSupported(m_Manipulation.getPreferredFlavor()))
        {
            evt.acceptDrag(evt.getDropAction());
        }
        else
        {
            evt.rejectDrag();
        }
    }

    public void dragOver(DropTargetDragEvent evt)
    {
        if (evt.isDataFlavorSupported(m_Manipulation.getPreferredFlavor()))
        {
            // Runs first so that the stored location and insert kind read below come from this
            // event.
            super.dragOver(evt);

            // see if the location is acceptable
            Point location = getMostRecentDragLocation();
            int row = m_Tree.getRowForPath(m_Tree.getClosestPathForLocation(location.x, location.y));
            int insert = getMostRecentInsert();

            // the first row only accepts drops below it
            if (row == 0 && insert != INSERT_BELOW)
            {
                evt.rejectDrag(); // reject
            }
            else
            {
                // Any exception while resolving or checking the elements counts as a rejection
                // rather than ending the drag.
                try
                {
                    T element = m_Manipulation.get(evt.getTransferable());
                    T overElement = m_Manipulation.get(row);
                    if (m_Manipulation.isAllowed(element,
                                                 overElement,
                                                 evt.getDropAction(),
                                                 insert))
                    {
                        evt.acceptDrag(evt.getDropAction()); // allow
                    }
                    else
                    {
                        evt.rejectDrag();
                    }
                }
                catch (Exception ex)
                {
                    evt.rejectDrag();
                }
            }
        }
        else
        {
            evt.rejectDrag(); // reject
        }
    }

    public void dropActionChanged(DropTargetDragEvent evt)
    {
        // Accepts whatever new action is chosen; the next dragOver applies the checks again.
        evt.acceptDrag(evt.getDropAction());
    }

    /**
     * Overrides DropTarget.dragExit; leaving the tree only repaints it to erase the insertion marker.
     */
    public void dragExit(DropTargetEvent dte)
    {
        m_Tree.repaint();
    }

    public void drop(DropTargetDropEvent evt)
    {
        super.drop(evt);


        // The target comes from the last dragOver, not from the drop event's own location.
        Point location = getMostRecentDragLocation();
        int row = m_Tree.getRowForPath(m_Tree.getClosestPathForLocation(location.x, location.y));
        int insert = getMostRecentInsert();

        // Block drops that don't have a proper data flavor.

       if (evt.isDataFlavorSupported(m_Manipulation.getPreferredFlavor()))
       {
            T droppedElement = null;

            try
            {
                droppedElement = m_Manipulation.get(evt.getTransferable());
                T overElement = m_Manipulation.get(row);

                if (m_Manipulation.isAllowed(droppedElement,
                                             overElement,
                                             evt.getDropAction(),
                                             insert))
                {
                    // For a copy, the element added is the manipulation's copy; for a move, the
                    // original is disconnected first; any other action adds the element unchanged.
                    if (evt.getDropAction() == DnDConstants.ACTION_COPY)
                        droppedElement = m_Manipulation.createCopy(droppedElement);
                    else if (evt.getDropAction() == DnDConstants.ACTION_MOVE)
                        m_Manipulation.disconnect(droppedElement);

                    m_Manipulation.add(droppedElement, overElement, insert);
                    evt.acceptDrop(evt.getDropAction());
                    evt.dropComplete(true);
                    // Returning here skips the rejection below, which every other path reaches: an
                    // unsupported flavor, a refused placement after a beep, or a logged exception.
                    return;
                }
                else
                {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
            catch (Exception ex)
            {
                m_Log.warn("drop failed: " + ex, ex);
            }
        }
        evt.rejectDrop();
        evt.dropComplete(false);
    }

    private ITreeManipulation<T>        m_Manipulation;

    private static final ElxLoggerJ     m_Log       = ElxLoggerJ.getLogger(TreeDropTargetEx.class);
}
