/*
 * Category plot operations used for category axes: listing an axis's categories, setting how
 * categories are formatted, and reaching the domain and range axes.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.model.Format;

import java.util.List;
import java.util.Locale;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;

public interface IElxCategoryPlot {

    public List getCategoriesForAxis(CategoryAxis axis);
    public void setCategoryFormat(Format format, Locale locale);
    public CategoryAxis getDomainAxis();
    public ValueAxis getRangeAxis();

}
