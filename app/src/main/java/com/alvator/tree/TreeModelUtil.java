/*
 * Computes how many columns and levels a horizontal layout of a TreeModel needs, by walking the
 * expanded part of the tree.
 */
package com.alvator.tree;

import java.awt.Dimension;

/**
 * Utilities for tree models.
 *
 */
public class TreeModelUtil
{
    /**
     * Number of columns (width) and levels (height) of a horizontal structure.
     */
    public static Dimension calcHorizontalCellStructureSize(final TreeModel treeModel)
    {
        Dimension size = new Dimension(0, 0);
        return calcHorizontalCellStructureSize(treeModel, treeModel.getRoot(), size);
    }

    private static Dimension calcHorizontalCellStructureSize(final TreeModel treeModel,
                                                             final Object element,
                                                             final Dimension inSize)
    {
        // Copying leaves the caller's Dimension untouched while the running size is passed through
        // the children. For example, an expanded root showing totals, with two unexpanded children
        // at depth 1, gives width 1 plus 1 plus 1, which is 3, and height 2.
        Dimension size = new Dimension(inSize.width, inSize.height);
        if (treeModel.hasChildren(element) && treeModel.isExpanded(element))
        {
            if (treeModel.isShowTotals(element))
                size.width++;
            for (final Object element1 : treeModel.getChildren(element))
            {
                size = calcHorizontalCellStructureSize(treeModel, element1, size);
            }
        }
        else
        {
            size.width++;
        }
        size.height = Math.max(size.height, treeModel.getDepth(element) + 1);
        return size;
    }
}
