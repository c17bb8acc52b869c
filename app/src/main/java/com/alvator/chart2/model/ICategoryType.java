package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;

/**
 * Accessors for category charts. There is one key source, and the values come as a
 * ControlSourceList rather than a single source.
 */
public interface ICategoryType
{
    ControlSource getKeySource();

    ControlSourceList getValueSource();

    Title getTitle();

    Legend getLegend();

    boolean isInverted();

    boolean isRetainKeyOrder();

    /**
     * Each setter pairs with the getter of the same property above; the flags are plain booleans
     * with no unset state.
     */
    void setKeySource(ControlSource keySourceControlSrc);

    void setValueSource(ControlSourceList valueSrcCtrlSrcList);

    void setTitle(Title titleRTitle);

    void setLegend(Legend legendRLegend);

    void setInverted(boolean flag);

    void setRetainKeyOrder(boolean flag);
}
