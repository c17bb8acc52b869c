/*
 * Accessors shared by three-dimensional category chart types: x, y and z ControlSources plus a
 * Title and a Legend. Each getter is paired with a setter.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;

public interface ICategory3dBaseType
{

    public abstract ControlSource getXSource();

    public abstract ControlSource getYSource();

    public abstract ControlSource getZSource();

    public abstract Title getTitle();

    public abstract Legend getLegend();

    public abstract void setXSource(ControlSource controlsource);

    public abstract void setYSource(ControlSource controlsource);

    public abstract void setZSource(ControlSource controlsource);

    public abstract void setTitle(Title title);

    public abstract void setLegend(Legend legend);
}
