package com.alvator.tree;

import java.util.List;

import javax.swing.JComponent;

/**
 * Data element interface for the tree layout manager.
 *
 */
public interface TreeModel
{
    /**
     * TreeModelUtil starts from this root and visits children only when hasChildren and isExpanded
     * are both true. getDepth must be 0-based, because height is the greatest depth plus one.
     */
    Object getRoot();

    /**
     * The direct children of an element.
     */
    List<? extends Object> getChildren(Object element);

    /**
     * @return Number of measures.
     */
    int getMeasureCount();

    /**
     * @return Whether an element is a parent.
     */
    boolean hasChildren(Object element);

    /**
     * @return Whether an element is expanded.
     */
    boolean isExpanded(Object element);

    /**
     * @return Whether the children should have a subtotal column.
     */
    boolean isShowTotals(Object element);

    /**
     * @return Whether measures are attached.
     */
    boolean hasMeasures(Object element);

    /**
     * @return The measures attached to an element.
     */
    List<? extends Object> getMeasures(Object element);

    /**
     * Get the component to be placed in the cell.
     */
    JComponent getComponent(Object element);

    /**
     * Return 0-based depth of a node.
     */
    int getDepth(Object element);

    /**
     * @return Parent element.
     */
    Object getParent(Object element);
}
