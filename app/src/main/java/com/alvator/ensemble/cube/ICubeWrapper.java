/*
 * Declares the contract for an editable cube definition with text, fill colour, an input, row and
 * column sort nodes, dimensions, measures, flags for collapsing rows and columns, flags for
 * keeping and placing totals, and header titles. Dimensions and measures are exposed as indexed
 * lists with a count, cleared in bulk and appended one at a time.
 */
package com.alvator.ensemble.cube;

import com.alvator.data2.DataSchema;
import com.alvator.ensemble.canvas.DimensionNode;
import com.alvator.ensemble.canvas.InOutGO;
import com.alvator.ensemble.canvas.SortNode;

import java.awt.Color;

public interface ICubeWrapper {
    boolean hasIdentifier();

    /**
     * Kept separate from getDataSchema, so a caller can store a schema and read it back later.
     */
    DataSchema getCachedSchema();
    void setCachedSchema(DataSchema schema);

    boolean isReadOnly();

    void setDirty();
    DataSchema getDataSchema();
    String getText();
    void setText(String text);
    Color getFillColor();
    void setFillColor(Color fillColor);

    void removeAllDimensions();

    /**
     * Appends one dimension from a prefix and its sort nodes; getDimension takes an index from
     * zero up to getDimensionCount minus one.
     */
    void addDimension(String prefix, SortNode[] nodes);
    int getDimensionCount();
    DimensionNode getDimension(int i);

    InOutGO getInput();

    SortNode[] getCubeRows();
    SortNode[] getCubeColumns();

    void setCubeRows(SortNode[] rows);
    void setCubeColumns(SortNode[] columns);

    void removeAllMeasures();

    void addMeasure(IMeasure measure);
    int getMeasureCount();
    IMeasure getMeasure(int i);

    void setCollapseRows(boolean collapse);
    boolean isCollapseRows();

    void setCollapseColumns(boolean collapse);
    boolean isCollapseColumns();

    boolean canControlTotals();

    void setKeepRowTotals(boolean position);
    boolean isKeepRowTotals();

    void setKeepColumnTotals(boolean position);
    boolean isKeepColumnTotals();
    void setShowColumnTotalsAfterDetails(boolean show);
    boolean isShowColumnTotalsAfterDetails();
    void setShowRowTotalsAfterDetails(boolean show);
    boolean isShowRowTotalsAfterDetails();

    boolean isShowUITitles();

    boolean canShowRowHeaderLabels();
    void setShowRowHeaderLabels(boolean show);
    boolean isShowRowHeaderLabels();
    void setRowTitle(String title);
    String getRowTitle();
    void setColumnTitle(String title);
    String getColumnTitle();
    String getColumnTotalsTitle();
    void setColumnTotalsTitle(String title);
    String getRowTotalsTitle();
    void setRowTotalsTitle(String title);
}
