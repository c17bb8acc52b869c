package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;

/**
 * Adds a group-on ControlSource to the three-dimensional base accessors.
 */
public interface ICategory3dGroupOnValueType
       extends ICategory3dBaseType
{

    public abstract ControlSource getGroupOnSource();

    public abstract void setGroupOnSource(ControlSource controlsource);
}
