package com.alvator.tree;

/**
 * A TreeModel extension that adds the ability to customize the data
 * that appears in each column of the table, as well as the column's name.
 *
 */
public interface TreeTableModel extends javax.swing.tree.TreeModel
{
    /**
     * Adds table columns; getValueAt addresses cells by row and column index.
     */
    int getColumnCount();
    String getColumnName(int column);
    Object getValueAt(int row, int col);
}
