/*
 * Abstract base for a chart's type. It owns a title and a legend created at construction, so a new
 * type has both until they are replaced or disposed. loaded and dispose pass to both, and dispose
 * sets them to null. Concrete types supply deepCopy and use copyInto to carry over deep copies of
 * title and legend.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public abstract class ChartType implements IBean {
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger( ChartType.class);
  protected static void logError( String pstridMessage) {
    m_Log.error( pstridMessage);
  }
  protected static void logError( String pstridMessage, Throwable pthError) {
    m_Log.error( pstridMessage, pthError);
  }
  protected static void logInfo( String pstridMessage) {
    m_Log.info( pstridMessage);
  }

  public static boolean isHidden( String pstridField) {
    return false;
  }

  protected boolean m_IsLoaded;
  protected Title m_Title = new Title();
  protected Legend m_Legend = new Legend();

  public String getTagName() {
    return "chart-type";
  }

  public void loaded() {
    m_IsLoaded = true;
    if (m_Title != null) m_Title.loaded();
    if (m_Legend != null) m_Legend.loaded();
  }

  public void dispose() {
    if (m_Title != null) {
      if (m_Title != null) m_Title.dispose();
      m_Title = null;
    }
    if (m_Legend != null) {
      if (m_Legend != null) m_Legend.dispose();
      m_Legend = null;
    }
  }
  public void copyAttrs( Element pElement) {
  }
  /**
   * Returns a new instance of the runtime class with its default title and legend; nothing is
   * copied from this object.
   */
  public Object shallowCopy() throws InstantiationException, IllegalAccessException {
    return getClass().newInstance();
  }
  public Title getTitle() {
    return m_Title;
  }
  public void setTitle( Title pTitle) {
    m_Title = pTitle;
  }
  public Legend getLegend() {
    return m_Legend;
  }
  public void setLegend( Legend pLegend) {
    m_Legend = pLegend;
  }
  abstract public ChartType deepCopy();
  /**
   * If this type's title or legend is null, the target keeps the fresh instance it was built with
   * instead of becoming null.
   */
  protected void copyInto( ChartType pChartType) {
    if (m_Title != null) pChartType.m_Title = m_Title.deepCopy();
    if (m_Legend != null) pChartType.m_Legend = m_Legend.deepCopy();
  }
}
