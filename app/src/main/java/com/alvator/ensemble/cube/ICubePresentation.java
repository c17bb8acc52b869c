/*
 * Declares the display settings for a cube view: style callbacks for column and row headers,
 * whether parent levels show, line height, and where totals go and their titles.
 */
package com.alvator.ensemble.cube;

public interface ICubePresentation {

    IStyleCallback getColumnStyle();
    IStyleCallback getRowStyle();

    boolean isShowRowParents();
    boolean isShowColumnParents();

    int getLineHeight();

    boolean isColumnTotalsAfter();

    boolean isRowTotalsAfter();

    void setRowTotalsAfter(boolean show);

    void setColumnTotalsAfter(boolean show);

    String getColumnTotalsTitle();
    void setColumnTotalsTitle(String title);
    String getRowTotalsTitle();
    void setRowTotalsTitle(String title);
}
