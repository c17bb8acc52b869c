/*
 * Sizes and positions a grid of cells in which a cell may span several columns or rows. Callers
 * add cells with addCell and may set spans, then call determineSizes. It sets each column width
 * and row height from the CellModel's minimums and from the sizes of the cells, and widens spanned
 * tracks where a spanning cell needs more room. applySizes then walks the grid left to right and
 * top to bottom, and hands each cell's rectangle back to the model through setBounds. The size
 * arrays stay null until determineSizes runs, so getColumnWidth, getRowHeight, getSize and
 * applySizes must come after it.
 */
package com.alvator.tree;

import java.awt.Dimension;
import java.awt.Rectangle;

public class CellStructure {
    private final int m_Rows;
    private final int m_Columns;
    /**
     * Indexed [column][row], which is the reverse of the (row, col) order taken by addCell and
     * getCell; a null slot is an empty cell.
     */
    private final Cell[][] m_Cells;
    private final CellModel m_Model;
    /**
     * Null until determineSizes fills one entry per row, and likewise one per column for
     * m_ColumnWidths.
     */
    private int[] m_RowHeights;
    private int[] m_ColumnWidths;

    /**
     * Both counts must be at least 1, otherwise an IllegalArgumentException is thrown.
     */
    public CellStructure (CellModel model, int columns, int rows) {
        if (columns > 0) {
            if (rows > 0) {
                m_Model = model;
                m_Rows = rows;
                m_Columns = columns;
                m_Cells = new Cell[m_Columns][m_Rows];
            } else {
                throw new IllegalArgumentException("height="+rows);
            }
        } else {
            throw new IllegalArgumentException("width="+columns);
        }
    }

    public int getColumnCount() {
        return (m_Columns);
    }

    public int getRowCount() {
        return (m_Rows);
    }

    public int getColumnWidth (int col) {
        return (m_ColumnWidths[col]);
    }

    public int getRowHeight (int row) {
        return (m_RowHeights[row]);
    }

    /**
     * Each slot holds at most one cell, so adding to a slot that is already used throws a
     * RuntimeException instead of replacing the cell. The new cell is returned so callers can set
     * its spans.
     */
    public Cell addCell (int row, int col, Object data) {
        if (m_Cells[col][row] == null) {
            m_Cells[col][row] = new Cell(data);
            if (col < m_Columns && row < m_Rows) {
                return (m_Cells[col][row]);
            } else {
                throw new RuntimeException("Cell "+col+","+row+" out of range");
            }
        } else {
            throw new RuntimeException("Cell col="+col+", row="+row+" already used");
        }
    }

    public Cell getCell (int row, int col) {
        return (m_Cells[col][row]);
    }

    public void determineSizes() {
        m_ColumnWidths = new int[m_Columns];
        for (int c = 0; c < m_Columns; c++) {
            m_ColumnWidths[c] = getSingleWidths(c);
        }
        m_RowHeights = new int[m_Rows];
        for (int r = 0; r < m_Rows; r++) {
            m_RowHeights[r] = getSingleHeights(r);
        }
        // Second pass: the single-span sizes are now fixed, so a spanning cell adds only the
        // shortfall between its data size and the total of the tracks it spans. Cells are taken
        // row by row, so growth from an earlier spanning cell counts toward later ones.
        for (int row = 0; row < m_Rows; row++) {
            for (int col = 0; col < m_Columns; col++) {
                Cell cell = m_Cells[col][row];
                if (cell != null) {
                    if (cell.colSpan > 1) {
                        int colsWidth = getLength(m_ColumnWidths, col, cell.colSpan);
                        int dataWidth = m_Model.getWidth(cell.data);
                        if (colsWidth < dataWidth) {
                            apportion(m_ColumnWidths, col, cell.colSpan, dataWidth - colsWidth);
                        }
                    }
                    if (cell.rowSpan > 1) {
                        int rowsHeight = getLength(m_RowHeights, row, cell.rowSpan);
                        int dataHeight = m_Model.getHeight(cell.data);
                        if (rowsHeight < dataHeight) {
                            apportion(m_RowHeights, row, cell.rowSpan, dataHeight - rowsHeight);
                        }
                    }
                }
            }
        }
    }

    public void applySizes() {
        int x = 0;
        int y = 0;

        for (int row = 0; row < m_Rows; row++) {
            for (int col = 0; col < m_Columns; col++) {
                Cell cell = m_Cells[col][row];
                if (cell != null) {
                    int width = getLength(m_ColumnWidths, col, cell.colSpan);
                    int height = getLength(m_RowHeights, row, cell.rowSpan);
                    m_Model.setBounds(cell.data, new Rectangle(x, y, width, height));
                }
                // x advances by every column width, whether or not the slot holds a cell, so a
                // cell's x is the sum of all widths to its left; for example, widths 20, 30, 40
                // and a cell at column 1 spanning 2 give x=20 and width=70.
                x += m_ColumnWidths[col];
            }
            x = 0;
            y += m_RowHeights[row];
        }
    }

    /**
     * Stretches the cells in rows 0 to span-1 down to row span-1, because a cell at row r gets
     * rowSpan span-r; with span 4, a cell in row 1 spans 3 rows. span must not exceed the row
     * count.
     */
    public void setRowSpans (int span) {
        for (int row = 0; row < span; row++) {
            for (int col = 0; col < m_Columns; col++) {
                Cell cell = m_Cells[col][row];
                if (cell != null) {
                    cell.rowSpan = span - row;
                }
            }
        }
    }

    /**
     * Works like setRowSpans but across columns: a cell at column c gets colSpan span-c, so each
     * cell stretches to column span-1.
     */
    public void setColumnSpans (int span) {
        for (int row = 0; row < m_Rows; row++) {
            for (int col = 0; col < span; col++) {
                Cell cell = m_Cells[col][row];
                if (cell != null) {
                    cell.colSpan = span - col;
                }
            }
        }
    }

    public Dimension getSize() {
        Dimension size = new Dimension();
        for (int col = 0; col < m_Columns; col++) {
            size.width += m_ColumnWidths[col];
        }
        for (int row = 0; row < m_Rows; row++) {
            size.height += m_RowHeights[row];
        }
        return (size);
    }

    /**
     * Only cells spanning exactly one column count here, because wider cells are fitted afterwards
     * in determineSizes. The result is never below the model's minimum for the column.
     */
    private int getSingleWidths (int column) {
        int width = m_Model.getMinimumWidth(column);
        for (int row = 0; row < m_Rows; row++) {
            Cell cell = m_Cells[column][row];
            if (cell != null) {
                if (cell.colSpan == 1) {
                    width = Math.max(width, m_Model.getWidth(cell.data));
                }
            }
        }
        return (width);
    }

    private int getSingleHeights (int row) {
        int height = m_Model.getMinimumHeight(row);
        for (int col = 0; col < m_Columns; col++) {
            Cell cell = m_Cells[col][row];
            if (cell != null) {
                if (cell.rowSpan == 1) {
                    height = Math.max(height, m_Model.getHeight(cell.data));
                }
            }
        }
        return (height);
    }

    /**
     * Sums count consecutive entries starting at base; a count of 0 gives 0.
     */
    private int getLength (int[] values, int base, int count) {
        int total = 0;
        for (int cc = 0 ; cc < count; cc++) {
            total += values[base+cc];
        }
        return (total);
    }

    /**
     * Splits value over count entries, giving each entry value/count of what remains and the rest
     * to the last one, so value 10 over 3 entries adds 3, 3 and 4. Nothing changes when value is
     * zero or negative.
     */
    private void apportion (int[] sizes, int start, int count, int value) {
        if (value > 0) {
            if (count == 1) {
                sizes[start] += value;
            } else {
                int divided = value / count;
                sizes[start] += divided;
                apportion(sizes, start+1, count-1, value-divided);
            }
        }
    }

    /**
     * Supplies the sizes the grid needs and receives the final rectangle for each cell's data.
     */
    public interface CellModel {
        public int getMinimumWidth (int column);
        public int getMinimumHeight (int row);
        public int getWidth (Object data);
        public int getHeight (Object data);
        public void setBounds (Object data, Rectangle bounds);
    }

    public static class Cell {
        public Cell (Object data) {
            this.data = data;
        }

        /**
         * Spans default to 1, so a cell covers only its own slot until they are changed.
         */
        public int rowSpan = 1;
        public int colSpan = 1;
        public Object data;
    }
}
