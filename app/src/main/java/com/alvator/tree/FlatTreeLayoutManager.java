/*
 * Arranges tree nodes as a single line of cells. buildFlat walks the expanded part of the tree and
 * keeps only the nodes whose totals are shown, listing each node before its children, or after
 * them when totals come after. buildFlatStructure then places that list in the grid. In
 * HORIZONTAL, each node goes in row 0 and spans its measures, which fill row 1 one column each; in
 * VERTICAL, each node goes in its own row of column 0. TreeCellModel sizes the cells from the node
 * components and moves those components to their final bounds.
 */
package com.alvator.tree;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Lays out a flat list of tree nodes, either across columns (HORIZONTAL) or down rows (VERTICAL).
 */
public class FlatTreeLayoutManager extends TreeLayoutManager {
    private final TreeModel m_Model;
    private final int m_Direction;
    private final boolean m_TotalsAfter;

    public FlatTreeLayoutManager (TreeModel model, int direction, boolean totalsAfter) {
        m_Model = model;
        m_Direction = direction;
        m_TotalsAfter = totalsAfter;
    }

    @Override
    protected void buildCellStructure (Container pivot) {
        Dimension structure = TreeModelUtil.calcHorizontalCellStructureSize(m_Model);
        // Gives one grid line for the nodes, plus a second line for measures when there are any;
        // for example, width 5 and 2 measures give a 10 by 2 grid before VERTICAL swaps it.
        Dimension dataStructure = new Dimension(structure.width, 1);
        int measures = m_Model.getMeasureCount();
        if (measures > 0) {
            dataStructure.width *= measures;
            dataStructure.height++;
        }
        // VERTICAL turns the grid so that columns become rows.
        if (m_Direction == VERTICAL) {
            swapAxes(structure);
            swapAxes(dataStructure);
        }
        // TreeCellModel reads m_FixedWidths[column] and m_FixedHeights[row], so these must be set
        // up for the final grid size before the CellStructure uses the model.
        setupFixedWidths(dataStructure);
        m_CellStructure = new CellStructure(new TreeCellModel(), dataStructure.width, dataStructure.height);
        buildFlatStructure(pivot, m_Model.getRoot());
    }

    private void buildFlatStructure (Container pivot, Object root) {
        List flatData = new ArrayList();
        buildFlat(root, flatData);
        // In HORIZONTAL this counts grid columns and is passed to addCell as the column, despite
        // its name; in VERTICAL it counts rows.
        int row = 0;
        for (int ii = 0, nn = flatData.size(); ii < nn; ii++) {
            Object value = flatData.get(ii);
            if (m_Direction == HORIZONTAL) {
                List measures = m_Model.getMeasures(value);
                int measureCount = measures.size();
                CellStructure.Cell cell = m_CellStructure.addCell(0, row, value);
                // The node spans all of its measures; with no measures it takes one column.
                cell.colSpan = Math.max(1, measureCount);
                if (pivot != null) {
                    pivot.add(m_Model.getComponent(value));
                }
                // Measures sit in row 1, one column each, under their node: a node at column 4
                // with 3 measures covers columns 4 to 6, and the next node starts at column 7.
                for (int cc = 0; cc < measureCount; cc++) {
                    Object measure = measures.get(cc);
                    m_CellStructure.addCell(1, row, measure);
                    if (pivot != null) {
                        pivot.add(m_Model.getComponent(measure));
                    }
                    row++;
                }
                if (measureCount == 0) {
                    row++;
                }
            } else {
                // Only the node is placed here; its measures get no cells in VERTICAL.
                m_CellStructure.addCell(row, 0, value);
                if (pivot != null) {
                    pivot.add(m_Model.getComponent(value));
                }
                row++;
            }
        }
    }

    private void buildFlat (Object data, List flatData) {
        // With totals after, children come before their parent in the list; otherwise the parent
        // comes first. Children of collapsed nodes are skipped, and a node whose totals are not
        // shown adds nothing itself, though its expanded children are still visited.
        if (m_TotalsAfter) {
            if (m_Model.hasChildren(data)) {
                if (m_Model.isExpanded(data)) {
                    for (Object child : m_Model.getChildren(data)) {
                        buildFlat(child, flatData);
                    }
                }
            }
            if (m_Model.isShowTotals(data)) {
                flatData.add(data);
            }
        } else {
            if (m_Model.isShowTotals(data)) {
                flatData.add(data);
            }
            if (m_Model.hasChildren(data)) {
                if (m_Model.isExpanded(data)) {
                    for (Object child : m_Model.getChildren(data)) {
                        buildFlat(child, flatData);
                    }
                }
            }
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
