package com.alvator.chart2.model;

/**
 * Adds x and z order flags and a Category3dUi getter to the 3D base accessors; the UI has no
 * setter here.
 */
public interface ICategory3dType
       extends ICategory3dBaseType
{

    public abstract boolean isRetainXOrder();

    public abstract boolean isRetainZOrder();

    public abstract Category3dUi getCategory3dUi();

    public abstract void setRetainXOrder(boolean flag);

    public abstract void setRetainZOrder(boolean flag);
}
