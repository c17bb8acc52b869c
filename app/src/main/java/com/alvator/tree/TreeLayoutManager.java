package com.alvator.tree;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * LayoutManager for the cell containing the components.
 *
 */
public abstract class TreeLayoutManager implements LayoutManager2
{
    /**
     * Hierarchy lines choose the hierarchical manager; otherwise the flat one. Both take the
     * orientation and header flag.
     */
    public static TreeLayoutManager newInstance(TreeModel treeModel,
                                                int orientation,
                                                boolean showHierarchyLines,
                                                boolean showHeaders)
    {
        if (showHierarchyLines)
            return new HierarchicalTreeLayoutManager(treeModel, orientation, showHeaders);
        else
            return new FlatTreeLayoutManager(treeModel, orientation, showHeaders);
    }

    ///////////////////
    // implementation
    ///////////////////

    protected TreeLayoutManager()
    {
        // Starts dirty, so the first layoutContainer builds the structure.
        m_Dirty = true;
    }

    /**
     * Rebuild and lay out the cell structure if the layout is dirty.
     *
     * @param parent
     *            The container whose components are replaced by the
     *            rebuilt cell structure.
     */
    public void layoutContainer(Container parent)
    {
        // Rebuilds only when dirty; the minimum size setters, forceWidth, forceHeight and
        // invalidateLayout all set the flag.
        if (isDirty())
        {
            //
            // remove all, build, and layout
            //

            parent.removeAll();
            buildCellStructure(parent);
            layoutCellStructure();
            // Cleared only after layout succeeds; an exception leaves the flag set, so the next
            // call rebuilds.
            setDirty(false);
        }
    }

    /**
     * Build and lay out the cell structure without a container.
     *
     * @return CellStructure built and laid out with current values.
     */
    public CellStructure buildCellStructure()
    {
        // Null parent: the structure is computed without adding components. Always rebuilds,
        // whatever the dirty flag, and leaves the flag unchanged.
        buildCellStructure(null);
        layoutCellStructure();
        return m_CellStructure;
    }

    /**
     * Build the cell structure. This is called by layoutContainer.
     *
     * @param parent
     *            The parent container, may be null.
     */
    protected abstract void buildCellStructure(Container parent);

    /**
     * Set up the width and height arrays.
     *
     * @param size
     *            Number of columns and rows.
     */
    protected void setupFixedWidths(Dimension size)
    {
        // Reallocated only when the count changes, which resets every forced value to 0; the same
        // size keeps earlier forced values.
        if ((m_FixedWidths == null) || (m_FixedWidths.length != size.width))
            m_FixedWidths = new int[size.width];
        if ((m_FixedHeights == null) || (m_FixedHeights.length != size.height))
            m_FixedHeights = new int[size.height];
    }

    public Dimension preferredLayoutSize(Container target)
    {
        // Lays out first, so m_CellStructure exists. Minimum and maximum sizes are the same as
        // this.
        layoutContainer(target);
        return m_CellStructure.getSize();
    }

    public int getColumnCount()
    {
        // These read m_CellStructure, which is null until a first build or layout.
        return m_CellStructure.getColumnCount();
    }

    public int getColumnWidth(int column)
    {
        return m_CellStructure.getColumnWidth(column);
    }

    public int getRowCount()
    {
        return m_CellStructure.getRowCount();
    }

    public boolean isDirty()
    {
        return m_Dirty;
    }

    public void setDirty(boolean dirty)
    {
        m_Dirty = dirty;
    }

    public void setMinimumWidth(int width)
    {
        this.m_MinWidth = width;
        setDirty(true);
    }

    public void setMinimumHeight(int height)
    {
        this.m_MinHeight = height;
        setDirty(true);
    }

    /**
     * Force a width for a given column.
     */
    public void forceWidth(int column, int width)
    {
        // setupFixedWidths must already have sized the array; column must be below its length.
        m_FixedWidths[column] = width;
        setDirty(true);
    }

    /**
     * Force a height for a given row.
     */
    public void forceHeight(int row, int height)
    {
        m_FixedHeights[row] = height;
        setDirty(true);
    }

    // required

    /* not used */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void addLayoutComponent(Component comp, Object constraints)
    {
    }

    public Dimension maximumLayoutSize(Container target)
    {
        return preferredLayoutSize(target);
    }

    public Dimension minimumLayoutSize(Container target)
    {
        return preferredLayoutSize(target);
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public float getLayoutAlignmentX(Container target)
    {
        return 0;
    }

    public float getLayoutAlignmentY(Container target)
    {
        return 0;
    }

    public void invalidateLayout(Container target)
    {
        // Clearing the cache makes getSize read preferred sizes again.
        m_SizeCache.clear();
        setDirty(true);
    }

    protected Dimension getSize(JComponent com)
    {
        // Cached per component until invalidateLayout. The cached Dimension is returned itself, so
        // mutate a copy rather than the result; swapAxes changes its argument.
        Dimension size = m_SizeCache.get(com);
        if (size == null)
        {
            size = com.getPreferredSize();
            m_SizeCache.put(com, size);
        }
        return size;
    }
        
    protected void layoutCellStructure()
    {
        // Sizes are determined before they are applied.
        m_CellStructure.determineSizes();
        m_CellStructure.applySizes();
    }
    
    /**
     * Swaps in place: 3x5 becomes 5x3.
     */
    protected static void swapAxes(Dimension size)
    {
        int q = size.width;
        size.width = size.height;
        size.height = q;
    }
    
    /**
     * The cell structure built by buildCellStructure.
     */
    protected CellStructure                 m_CellStructure;
   
    // Forced column widths and row heights, sized by setupFixedWidths.
    protected int[]                         m_FixedWidths;
    protected int[]                         m_FixedHeights;
    protected int                           m_MinWidth;
    protected int                           m_MinHeight;

    private final Map<JComponent, Dimension> m_SizeCache   = new HashMap<JComponent, Dimension>();
    private boolean                         m_Dirty;
    /**
     * Orientation values passed to newInstance.
     */
    public static final int                 HORIZONTAL     = 1;
    public static final int                 VERTICAL       = 2;
}
