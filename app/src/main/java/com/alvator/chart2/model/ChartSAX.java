/*
 * Reads a chart element from a SAX stream into a Chart. The opening tag's attributes fill the
 * chart's scalar fields. Each recognized child tag passes parsing to a new delegate. When that
 * child's end tag arrives, the delegate's finished object is attached to the chart. Every
 * chart-type tag ends in setChartType, so if several appear the last one read replaces the others.
 * Tags not matched here go to BasicSAXDelegate.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.Script;
import com.alvator.report2.raw.model.ScriptSAX;
import com.alvator.sax.BasicSAXDelegate;
import com.alvator.sax.BeanUtil;
import com.alvator.ui.StandardColor;

import java.util.Locale;

import org.xml.sax.Attributes;

public class ChartSAX extends BasicSAXDelegate {
  protected Chart m_Chart;
  /**
   * Treats chart as its own opening element.
   */
  public ChartSAX() {
    this( "chart");
  }
  private String m_Tag;
  /**
   * The tag given here is the one that triggers initAttributes, so the same reader can parse a
   * chart stored under another element name.
   */
  public ChartSAX( String pstridTag) {
    m_Tag = pstridTag;
    setChart( new Chart());
  }
  public String getTag() {
    return m_Tag;
  }
  protected void setChart( Chart pChart) {
    m_Chart = pChart;
  }
  public Object getObject() {
    return m_Chart;
  }
  protected void doStart( String psTag, Attributes pAttrs) {
    // Attributes are read only for this reader's own tag and only while the inherited
    // m_AttributesInitialized flag is false. Otherwise the tag is matched against the fixed child
    // names, and each match starts a delegate of the matching SAX class, kept in m_Delegate for
    // doEnd to collect.
    if (m_AttributesInitialized == false && psTag.equals( m_Tag)) initAttributes( pAttrs);
    else if (psTag.equals( "pie")) m_Delegate = new PieTypeSAX( "pie");
    else if (psTag.equals( "bubble")) m_Delegate = new BubbleTypeSAX( "bubble");
    else if (psTag.equals( "category")) m_Delegate = new CategoryTypeSAX( "category");
    else if (psTag.equals( "category-3d")) m_Delegate = new Category3dTypeSAX( "category-3d");
    else if (psTag.equals( "xy")) m_Delegate = new XYTypeSAX( "xy");
    else if (psTag.equals( "gantt")) m_Delegate = new GanttTaskTypeSAX( "gantt");
    else if (psTag.equals( "heatmapxy")) m_Delegate = new HeatMapXYTypeSAX( "heatmapxy");
    else if (psTag.equals( "highlow")) m_Delegate = new HighLowTypeSAX( "highlow");
    else if (psTag.equals( "meter")) m_Delegate = new MeterTypeSAX( "meter");
    else if (psTag.equals( "polar")) m_Delegate = new PolarTypeSAX( "polar");
    else if (psTag.equals( "scatter-3d")) m_Delegate = new Scatter3dTypeSAX( "scatter-3d");
    else if (psTag.equals( "wind")) m_Delegate = new WindTypeSAX( "wind");
    else if (psTag.equals( "wind-rose")) m_Delegate = new WindRoseTypeSAX( "wind-rose");
    else if (psTag.equals( "data-grid")) m_Delegate = new DataGridTypeSAX( "data-grid");
    else if (psTag.equals( "group")) m_Delegate = new GroupSAX( "group");
    else if (psTag.equals( "on-configure")) m_Delegate = new ScriptSAX( "on-configure");
    else super.doStart( psTag, pAttrs);
  }
  /**
   * getValue returns null for an absent attribute, so a missing category or type is stored as
   * null. Locale is set only when buildLocale gives a non-null value, and background colour only
   * when the attribute is present. The chart's fields are set before the superclass handles the
   * same attributes.
   */
  protected void initAttributes( Attributes pAttrs) {
    m_Chart.setCategory( pAttrs.getValue( "category"));
    m_Chart.setType( pAttrs.getValue( "type"));
    Locale theLocale = BeanUtil.buildLocale( pAttrs.getValue( "locale"));
    if (theLocale != null) m_Chart.setLocale( theLocale);
    String sBackgroundColor = pAttrs.getValue( "background-color");
    if (sBackgroundColor != null) m_Chart.setBackgroundColor( StandardColor.lookup( sBackgroundColor));
    super.initAttributes( pAttrs);
  }
  protected void doEnd( String psTag) {
    // Each child end tag pairs with its branch in doStart, and the cast relies on the delegate
    // created there. A new child tag therefore needs an entry in both methods.
    if (psTag.equals( "pie")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "bubble")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "category")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "category-3d")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "xy")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "gantt")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "heatmapxy")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "highlow")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "meter")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "polar")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "scatter-3d")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "wind")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "wind-rose")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "data-grid")) m_Chart.setChartType( (ChartType) m_Delegate.getObject());
    else if (psTag.equals( "group")) m_Chart.setGroup( (Group) m_Delegate.getObject());
    else if (psTag.equals( "on-configure")) m_Chart.setOnConfigure( (Script) m_Delegate.getObject());
    else super.doEnd( psTag);
  }
}
