package com.alvator.chart2.model;

/**
 * Plot background name, x and y axes and a Value behind getters and setters; HighLowUi implements
 * it.
 */
public interface IChartXYUi 
{
  public abstract void setPlotBackground(String plotBackgroundName);

  public abstract void setXAxis(Axis xAxisAxis);

  public abstract void setYAxis(Axis yAxisAxis);

  public abstract void setValue(Value valueValue);

  public abstract Axis getXAxis();

  public abstract Axis getYAxis();

  public abstract Value getValue();

  public abstract String getPlotBackground();
}
