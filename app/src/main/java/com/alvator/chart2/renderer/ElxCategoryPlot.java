/*
 * CategoryPlot that passes its category-axis labels through a formatter built from the Format and
 * Locale given to setCategoryFormat. When formatting is off, or no formatter can be built, the
 * categories are returned unchanged.
 */
package com.alvator.chart2.renderer;

import com.alvator.chart2.model.Format;
import com.alvator.util.format.FormatUtil;

import java.util.List;
import java.util.Locale;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;

public class ElxCategoryPlot
    extends CategoryPlot
    implements IElxCategoryPlot {

    private Format m_Format;
    private Locale m_Locale;

    public ElxCategoryPlot(CategoryDataset dataset, CategoryAxis categoryAxis,
        ValueAxis valueAxis, CategoryItemRenderer renderer) {
        super(dataset, categoryAxis, valueAxis, renderer);
    }

    public ElxCategoryPlot() {
        super();
    }

    public void setCategoryFormat(Format format, Locale locale) {
        m_Format = format;
        m_Locale = locale;
        
    }

    public java.util.List getCategoriesForAxis(CategoryAxis axis) {
        List<?> list = super.getCategoriesForAxis(axis);
        // Unlike the combined plots, which format only numbers, this formats every non-null
        // category once FormatUtil reports a format other than none.
        boolean format = (FormatUtil.notNone(m_Format));
        if (format) {
            Object obj = FormatUtil.buildFormatter(m_Format, m_Locale);
            if (obj == null) {
                return list;
            }
            int size = list.size();
            for (int i = 0; i<size; i++) {
                Object oo = list.get(i);
                try {
                    // Null categories are skipped. A category that the formatter rejects with
                    // IllegalArgumentException keeps its original value, and the rest are still
                    // formatted in place in the list that super returned.
                    if (oo == null) continue;
                    ((List)list).set(i, ((java.text.Format)obj).format(oo));
                    
                } catch (IllegalArgumentException ex) {
                    // value could not be formatted; leave it as is.
                }
            }
        }

        return list;
    }
}
