package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;

/**
 * Declares the same group-on pair as ICategory3dGroupOnValueType, so one method pair can satisfy
 * both interfaces.
 */
public interface IGroupSourceProvider
{

    public abstract ControlSource getGroupOnSource();

    public abstract void setGroupOnSource(ControlSource controlsource);
}
