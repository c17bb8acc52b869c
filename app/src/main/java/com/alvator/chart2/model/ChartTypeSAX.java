/*
 * Parses the title and legend children of a chart type. Each child is delegated to its own SAX
 * reader, and the result is stored on m_ChartType when the child ends. Other tags fall through to
 * BasicSAXDelegate.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class ChartTypeSAX extends BasicSAXDelegate {
  protected ChartType m_ChartType;
  private String m_Tag;
  protected void setChartType( ChartType pChartType) {
    m_ChartType = pChartType;
  }
  public Object getObject() {
    return m_ChartType;
  }
  protected void doStart( String psTag, Attributes pAttrs) {
    if (m_AttributesInitialized == false && psTag.equals( m_Tag)) initAttributes( pAttrs);
    else if (psTag.equals( "title")) m_Delegate = new TitleSAX( "title");
    else if (psTag.equals( "legend")) m_Delegate = new LegendSAX( "legend");
    else super.doStart( psTag, pAttrs);
  }
  protected void initAttributes( Attributes pAttrs) {
    super.initAttributes( pAttrs);
  }
  /**
   * setChartType must have been called before a title or legend closes, because the result is
   * stored into m_ChartType.
   */
  protected void doEnd( String psTag) {
    if (psTag.equals( "title")) m_ChartType.setTitle( (Title) m_Delegate.getObject());
    else if (psTag.equals( "legend")) m_ChartType.setLegend( (Legend) m_Delegate.getObject());
    else super.doEnd( psTag);
  }
}
