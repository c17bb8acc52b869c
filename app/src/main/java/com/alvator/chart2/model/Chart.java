/*
 * Holds the model of one chart: category, type, locale and background colour as scalar fields,
 * plus three owned children, which are the chart type, a group and an on-configure script. The
 * loaded and dispose calls are passed on to whichever children are present. dispose also drops the
 * child references. copyAttrs writes the scalars onto an element. The two copy methods differ in
 * the children: shallowCopy leaves them unset, while deepCopy copies each one through its own
 * deepCopy.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.Script;
import com.alvator.repository.RMLFileObject;
import com.alvator.sax.IBean;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.util.Locale;

public class Chart implements IBean, IChart {
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger( Chart.class);
  protected static void logError( String pstridMessage) {
    m_Log.error( pstridMessage);
  }
  protected static void logError( String pstridMessage, Throwable pthError) {
    m_Log.error( pstridMessage, pthError);
  }
  protected static void logInfo( String pstridMessage) {
    m_Log.info( pstridMessage);
  }

  /**
   * Reports no field as hidden; the argument is ignored.
   */
  public static boolean isHidden( String pstridField) {
    return false;
  }

  protected boolean m_IsLoaded;
  protected ChartType m_ChartType;
  protected Group m_Group;
  protected Script m_OnConfigure;

  /**
   * Transient, so Java serialization leaves it out; both copy methods hand the same reference to
   * the new chart.
   */
  protected transient RMLFileObject m_FileObject;
  protected String m_Category;
  protected String m_Type;
  protected Locale m_Locale;
  protected Color m_BackgroundColor;

  public String getTagName() {
    return "chart";
  }

  public void loaded() {
    m_IsLoaded = true;
    if (m_ChartType != null) m_ChartType.loaded();
    if (m_Group != null) m_Group.loaded();
    if (m_OnConfigure != null) m_OnConfigure.loaded();
  }

  /**
   * Each child is disposed and then set to null, so a second call finds nothing left to dispose.
   */
  public void dispose() {
    if (m_ChartType != null) {
      if (m_ChartType != null) m_ChartType.dispose();
      m_ChartType = null;
    }
    if (m_Group != null) {
      if (m_Group != null) m_Group.dispose();
      m_Group = null;
    }
    if (m_OnConfigure != null) {
      if (m_OnConfigure != null) m_OnConfigure.dispose();
      m_OnConfigure = null;
    }
  }
  /**
   * Category, type and locale are written only when set. background-color is written whatever the
   * colour, with the name chosen by StandardColor.
   */
  public void copyAttrs( Element pElement) {
    if (m_Category != null)
      pElement.setAttribute( "category", m_Category);
    if (m_Type != null)
      pElement.setAttribute( "type", m_Type);
    if (m_Locale != null)
      pElement.setAttribute( "locale", m_Locale.toString());
    pElement.setAttribute( "background-color", StandardColor.getColorName( m_BackgroundColor));
  }
  /**
   * The new object is built through the runtime class, so a subclass gets an instance of its own
   * type. Only the five scalar fields are copied; chart type, group and script stay as the
   * no-argument constructor left them.
   */
  public Object shallowCopy() throws InstantiationException, IllegalAccessException {
    Chart theChart = (Chart) getClass().newInstance();
    theChart.m_FileObject = m_FileObject;
    theChart.m_Category = m_Category;
    theChart.m_Type = m_Type;
    theChart.m_Locale = m_Locale;
    theChart.m_BackgroundColor = m_BackgroundColor;
    return theChart;
  }
  public ChartType getChartType() {
    return m_ChartType;
  }
  public void setChartType( ChartType pChartType) {
    m_ChartType = pChartType;
  }
  public Group getGroup() {
    return m_Group;
  }
  public void setGroup( Group pGroup) {
    m_Group = pGroup;
  }
  public Script getOnConfigure() {
    return m_OnConfigure;
  }
  public void setOnConfigure( Script pOnConfigure) {
    m_OnConfigure = pOnConfigure;
  }
  public RMLFileObject getFileObject() {
    return m_FileObject;
  }
  public void setFileObject( RMLFileObject pFileObject) {
    m_FileObject = pFileObject;
  }
  public String getCategory() {
    return m_Category;
  }
  public void setCategory( String pCategory) {
    m_Category = pCategory;
  }
  public String getType() {
    return m_Type;
  }
  public void setType( String pType) {
    m_Type = pType;
  }
  public Locale getLocale() {
    return m_Locale;
  }
  public void setLocale( Locale pLocale) {
    m_Locale = pLocale;
  }
  public Color getBackgroundColor() {
    return m_BackgroundColor;
  }
  public void setBackgroundColor( Color pBackgroundColor) {
    m_BackgroundColor = pBackgroundColor;
  }
  public Chart deepCopy() {
    Chart theChart = new Chart();
    copyInto( theChart);
    return theChart;
  }
  /**
   * Scalars are shared by reference and children are copied through their own deepCopy. A null
   * child here leaves the target's field untouched rather than clearing it.
   */
  protected void copyInto( Chart pChart) {
    pChart.m_FileObject = m_FileObject;
    pChart.m_Category = m_Category;
    pChart.m_Type = m_Type;
    pChart.m_Locale = m_Locale;
    pChart.m_BackgroundColor = m_BackgroundColor;

    if (m_ChartType != null) pChart.m_ChartType = m_ChartType.deepCopy();
    if (m_Group != null) pChart.m_Group = m_Group.deepCopy();
    if (m_OnConfigure != null) pChart.m_OnConfigure = m_OnConfigure.deepCopy();
  }
}
