/*
 * Applies chart-model axis settings to JFreeChart plots for 2D renderers. The setDomainAxis and
 * setRangeAxis overloads handle category plots and XY plots. Each sets how tick labels are
 * oriented, then hands off to formatTick and formatLabel, which share the font and colour
 * handling. formatValueAxis installs number or date formats on value axes. A null model axis
 * leaves the plot untouched.
 */
package com.alvator.chart2.renderer;

import com.alvator.arch.StringUtil;
import com.alvator.chart2.model.Axis;
import com.alvator.chart2.model.Font;
import com.alvator.chart2.model.Format;
import com.alvator.chart2.model.IChart;
import com.alvator.chart2.model.Label;
import com.alvator.chart2.model.Tick;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.text.DateFormat;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;

public abstract class Abstract2DChartRenderer
    extends AbstractChartRenderer
{
    public Abstract2DChartRenderer(IChart chart)
    {
        super(chart);
    }

    protected void setRangeAxis(IElxCategoryPlot plot, Axis axis)
    {
        if (axis == null)
        {
            return;
        }
        
        // Unlike the XY overload, a category plot with no range axis is tolerated here.
        ValueAxis yaxis = plot.getRangeAxis();
        if (yaxis == null)
        {
            return;
        }

        formatTick(yaxis, axis.getTick());
        formatLabel(yaxis, axis.getLabel());
    }

    protected void setDomainAxis(IElxCategoryPlot plot, Axis axis)
    {
        if (axis == null)
        {
            return;
        }
        
        CategoryAxis xaxis = plot.getDomainAxis();
        Tick tick = axis.getTick();
        // The angle is compared exactly against Math.PI/2 and Math.PI/4. For example, Math.PI/2
        // with rotation "down" picks DOWN_90, while 1.5 builds a custom rotation of 1.5.
        double a = tick.getLabelAngle();
        if (a != 0)
        {
            /*
             * Use the predefined positions for right angles and half right
             * angles, otherwise build rotated positions.
             */
            if ("down".equals(tick.getLabelRotation()))
            {
                if (a == Math.PI/2)
                {
                    xaxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_90);
                }
                else if (a == Math.PI/4)
                {
                    xaxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
                }
                else
                {
                    xaxis.setCategoryLabelPositions(CategoryLabelPositions.createDownRotationLabelPositions(a));
                }
            }
            else
            {
                if (a == Math.PI/2)
                {
                    xaxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
                }
                else if (a == Math.PI/4)
                {
                    xaxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
                }
                else
                {
                    xaxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(a));
                }
            }
        }
        else
        {
            // Unrotated category labels may instead wrap onto up to four lines.
            xaxis.setMaximumCategoryLabelLines(4);
        }

        formatTick(xaxis, axis.getTick());
        formatLabel(xaxis, axis.getLabel());

        Format format = (Format)axis.getTick().getFormat();
        // The same tick format, together with the locale getLocale picks for it, is also passed to
        // the plot for its category values.
        plot.setCategoryFormat(format, getLocale(m_Chart, format));
    }

    protected void setRangeAxis(XYPlot plot, Axis axis)
    {
        if (axis == null)
        {
            return;
        }

        ValueAxis yaxis = plot.getRangeAxis();
        // XY axes only switch between horizontal and vertical tick labels. Any non-zero angle, for
        // example Math.PI/4, gives vertical labels, and the angle's size is not used.
        boolean label = axis.getTick().getLabelAngle() != 0;
        yaxis.setVerticalTickLabels(label);

        formatTick(yaxis, axis.getTick());
        formatLabel(yaxis, axis.getLabel());
    }

    protected void setDomainAxis(XYPlot plot, Axis axis)
    {
        if (axis == null)
        {
            return;
        }

        ValueAxis xaxis = plot.getDomainAxis();
        boolean label = axis.getTick().getLabelAngle() != 0;
        xaxis.setVerticalTickLabels(label);

        formatTick(xaxis, axis.getTick());
        formatLabel(xaxis, axis.getLabel());
    }

    protected void formatTick(org.jfree.chart.axis.Axis axis, Tick tick)
    {
        // Hiding tick marks also hides the tick labels, and it skips the format and font settings.
        if (tick.isTickMarkVisible())
        {
            /*
             * Value axis formatting.
             */
            if (axis instanceof ValueAxis)
            {
                formatValueAxis((ValueAxis)axis, (Format)tick.getFormat());
            }

            /*
             * Font formatting.
             */
            Font font = tick.getFont();
            // A font with no family is ignored entirely, colour included. Black is passed as the
            // fallback colour to StandardColor.lookup.
            if (font != null && font.getFontFamily() != null)
            {
                axis.setTickLabelFont(font.getAWTFont());
                axis.setTickLabelPaint(StandardColor.lookup(font.getFontColor(), Color.BLACK));
            }
        }
        else
        {
            axis.setTickMarksVisible(false);
            axis.setTickLabelsVisible(false);
        }
    }

    protected void formatLabel(org.jfree.chart.axis.Axis axis, Label label)
    {
        // Empty label text leaves the axis label and the label font unchanged.
        if (StringUtil.notEmpty(label.getText()))
        {
            axis.setLabel(label.getText());

            /*
             * Font formatting.
             */
            Font font = label.getFont();
            if (font != null && font.getFontFamily() != null)
            {
                axis.setLabelFont(font.getAWTFont());
                axis.setLabelPaint(StandardColor.lookup(font.getFontColor(), Color.BLACK));
            }
        }
    }

    private void formatValueAxis(ValueAxis axis, Format format)
    {
        // Only NumberAxis and DateAxis get a format override. Other ValueAxis kinds keep their
        // defaults, as does every axis when Formatter.notNone rejects the format.
        if (Formatter.notNone(format))
        {
            if (axis instanceof NumberAxis)
            {
                NumberAxis nx = (NumberAxis)axis;
                nx.setNumberFormatOverride(Formatter.buildNumberFormatter(format, getLocale(m_Chart, format)));
            }
            else if (axis instanceof DateAxis)
            {
                DateAxis dx = (DateAxis)axis;
                // The built formatter is cast to DateFormat, so a format applied to a date axis
                // must produce a date formatter.
                dx.setDateFormatOverride((DateFormat)Formatter.buildFormatter(format, getLocale(m_Chart, format)));
            }
        }
    }

}
