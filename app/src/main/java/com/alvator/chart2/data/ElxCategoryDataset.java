package com.alvator.chart2.data;

import java.util.List;

import org.jfree.data.DefaultKeyedValues2D;
import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;

/**
 * The category dataset the chart adapters fill: a table of values with row (series) and column
 * (category) keys, kept in the order they were first set unless row keys are sorted.
 */
public class ElxCategoryDataset extends AbstractDataset implements CategoryDataset {

    private static final long serialVersionUID = 1L;

    /**
     * @param sortRowKeys whether row keys are kept sorted instead of in insertion order
     */
    public ElxCategoryDataset(boolean sortRowKeys) {
        m_Data = new DefaultKeyedValues2D(sortRowKeys);
    }

    public void setValue(Number value, Comparable rowKey, Comparable columnKey) {
        m_Data.setValue(value, rowKey, columnKey);
        fireDatasetChanged();
    }

    public void setValue(double value, Comparable rowKey, Comparable columnKey) {
        setValue(Double.valueOf(value), rowKey, columnKey);
    }

    public void clear() {
        m_Data.clear();
        fireDatasetChanged();
    }

    public int getRowCount() {
        return m_Data.getRowCount();
    }

    public int getColumnCount() {
        return m_Data.getColumnCount();
    }

    public Number getValue(int row, int column) {
        return m_Data.getValue(row, column);
    }

    public Comparable getRowKey(int row) {
        return m_Data.getRowKey(row);
    }

    public int getRowIndex(Comparable key) {
        return m_Data.getRowIndex(key);
    }

    public List getRowKeys() {
        return m_Data.getRowKeys();
    }

    public Comparable getColumnKey(int column) {
        return m_Data.getColumnKey(column);
    }

    public int getColumnIndex(Comparable key) {
        return m_Data.getColumnIndex(key);
    }

    public List getColumnKeys() {
        return m_Data.getColumnKeys();
    }

    /**
     * @throws UnknownKeyException when either key is not in the dataset
     */
    public Number getValue(Comparable rowKey, Comparable columnKey) {
        return m_Data.getValue(rowKey, columnKey);
    }

    private final DefaultKeyedValues2D m_Data;
}
