package com.alvator.tree;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Lays out the tree as nested spans: when HORIZONTAL parents sit above their children, and
 * otherwise to their left.
 */
public class HierarchicalTreeLayoutManager extends TreeLayoutManager {
    private final TreeModel m_Model;
    private final int m_Direction;
    private final boolean m_TotalsAfter;

    public HierarchicalTreeLayoutManager (TreeModel model, int direction, boolean totalsAfter) {
        super();
        m_Model = model;
        m_Direction = direction;
        m_TotalsAfter = totalsAfter;
    }

    @Override
    protected void buildCellStructure(Container pivot) {
        Dimension tree = TreeModelUtil.calcHorizontalCellStructureSize(m_Model);
        Dimension structure = new Dimension(tree.width, tree.height);
        if (m_Direction == HORIZONTAL) {
            int measureCount = m_Model.getMeasureCount();
            // Each leaf column widens to one column per measure, with an extra bottom row for the
            // measure cells.
            structure.width *= Math.max(1, measureCount);
            structure.height++;
        } else {
            swapAxes(tree);
            swapAxes(structure);
        }
        setupFixedWidths(structure);
        m_CellStructure = new CellStructure(new TreeCellModel(), structure.width, structure.height);
        if (m_Direction == HORIZONTAL) {
            buildHorizontalCellStructure(pivot, m_Model.getRoot(), 0, 0);
        } else {
            buildVerticalCellStructure(pivot, m_Model.getRoot(), 0, 0);
        }
    }

    /**
     * Returns the first column after this node's subtree and totals; the node's span covers
     * everything between.
     */
    private int buildHorizontalCellStructure (Container pivot, Object data, int row, int col) {
        if (row < 0) {
            throw new IllegalArgumentException("row<0: " + row);
        }
        if (col < 0) {
            throw new IllegalArgumentException("col<0: " + col);
        }
        /* Column where the data cell starts */
        int startCol = col;
        /* Create cell for data 'data' located at row,column and then advance row */
        CellStructure.Cell cell = m_CellStructure.addCell(row++, col, data);
        boolean showTotals = m_Model.isShowTotals(data);
        int measureCount = Math.max(1, m_Model.getMeasureCount());
        /* Column where the measures of the total start - if any */
        int afterTotalCol = col;
        /* Increment column to handle total before - if any */
        if (showTotals && !m_TotalsAfter) {
            // Totals before reserve measureCount columns ahead of the children.
            col += measureCount;
        }
        /* Remember column of data bounding: after children and before total */
        int boundAbove = col;
        /* Create cells for children - if any */
        if (m_Model.hasChildren(data)) {
            if (m_Model.isExpanded(data)) {
                for (Object child : m_Model.getChildren(data)) {
                    /* Column following the child displayed below current node */
                    col = buildHorizontalCellStructure(pivot, child, row, col);
                    boundAbove = Math.max(boundAbove, col);
                }
                /* Use furthest end column of the children as current column */
                col = boundAbove;
            }
        }
        /* Advance column if total-after */
        if (showTotals && m_TotalsAfter) {
            afterTotalCol = col;
            col += measureCount;
        }
        /* Create cells for total measures */
        if (showTotals) {
            // Measure cells always go on the last row, whatever the node's depth.
            int measureRow = m_CellStructure.getRowCount() - 1;
            for (Object measure : m_Model.getMeasures(data)) {
                m_CellStructure.addCell(measureRow, afterTotalCol++, measure);
                if (pivot != null) {
                    pivot.add(m_Model.getComponent(measure));
                }
            }
        }
        /* Column span for the data covers its children and totals */
        cell.colSpan = col - startCol;
        /* Add UI component */
        if (pivot != null) {
            pivot.add(m_Model.getComponent(data));
        }
        /* Return current column which may have advanced due to successors or measures */
        return (col);
    }

    /**
     * Returns the first row after this subtree; with totals shown, each total takes one row,
     * before or after the children.
     */
    private int buildVerticalCellStructure (Container pivot, Object data, int row, int col) {
        if (row < 0) {
            throw new IllegalArgumentException("row<0: " + row);
        }
        if (col < 0) {
            throw new IllegalArgumentException("col<0: " + col);
        }
        /* Row where the data cell starts */
        int startRow = row;
        /* Create cell for data, then advance column */
        CellStructure.Cell cell = m_CellStructure.addCell(row, col++, data);
        boolean showTotals = m_Model.isShowTotals(data);
        /* Increment row for total before - if any */
        if (showTotals && !m_TotalsAfter) {
            row++;
        }
        /* Bounding row is the row after children and before total */
        int boundRight = row;
        /* Create cells for children - if any */
        if (m_Model.hasChildren(data)) {
            if (m_Model.isExpanded(data)) {
                for (Object child : m_Model.getChildren(data)) {
                    row = buildVerticalCellStructure(pivot, child, row, col);
                    boundRight = Math.max(boundRight, row);
                }
                row = boundRight;
            }
        }
        /* Increment row for total after - if any */
        if (showTotals && m_TotalsAfter) {
            row++;
        }
        /* Remember cell row span */
        cell.rowSpan = row - startRow;
        /* Add data component to pivot - if any */
        if (pivot != null) {
            pivot.add(m_Model.getComponent(data));
        }
        /* Return row - which may have advanced due to children and totals */
        return (row);
    }

    /**
     * Spans are widened to the grid edge only after sizes are determined, so that sizing is based
     * on the spans set while building and the widened spans only affect the bounds applied.
     */
    @Override
    protected void layoutCellStructure() {
        m_CellStructure.determineSizes();
        // HORIZONTAL stretches cells in every row toward the bottom edge, and VERTICAL
        // stretches cells in every column toward the right edge.
        fixupParentSpans();
        m_CellStructure.applySizes();
    }

    private void fixupParentSpans() {
        if (m_Direction == HORIZONTAL) {
            int rows = m_CellStructure.getRowCount();
            m_CellStructure.setRowSpans(rows);
        } else
        if (m_Direction == VERTICAL) {
            int cols = m_CellStructure.getColumnCount();
            m_CellStructure.setColumnSpans(cols);
        }
    }

    private class TreeCellModel implements CellStructure.CellModel {
        @Override
        public int getMinimumHeight (int row) {
            return (Math.max(m_MinHeight, m_FixedHeights[row]));
        }

        @Override
        public int getHeight (Object data) {
            JComponent component = m_Model.getComponent(data);
            return (getSize(component).height);
        }

        @Override
        public int getMinimumWidth (int column) {
            return (Math.max(m_MinWidth, m_FixedWidths[column]));
        }

        @Override
        public int getWidth (Object data) {
            JComponent component = m_Model.getComponent(data);
            return (getSize(component).width);
        }

        @Override
        public void setBounds (Object data, Rectangle bounds) {
            JComponent component = m_Model.getComponent(data);
            component.setBounds(bounds);
        }
    }
}
