package com.alvator.chart2.model;

import com.alvator.report2.raw.model.Script;
import com.alvator.repository.RMLFileObject;

import java.awt.Color;
import java.util.Locale;

/**
 * Accessors for a chart definition. These cover the file object it is tied to, category and type
 * strings, a Group, the ChartType, the locale, the background colour and an onConfigure Script.
 * Every property except getGroup has a setter.
 */
public interface IChart
{
    public RMLFileObject getFileObject();

    public void setFileObject(RMLFileObject rmlfileobject);

    public String getCategory();

    public void setCategory(String s);

    public String getType();

    public Group getGroup();

    public void setType(String s);

    public ChartType getChartType();

    public void setChartType(ChartType chartTypeChartType);

    public Locale getLocale();

    public void setLocale(Locale locale);

    public Color getBackgroundColor();

    public void setBackgroundColor(Color color);

    public Script getOnConfigure();

    public void setOnConfigure(Script scriptScript);

    /**
     * Declared with no arguments, so an implementation gets no context beyond its own state.
     */
    public void loaded();
}
