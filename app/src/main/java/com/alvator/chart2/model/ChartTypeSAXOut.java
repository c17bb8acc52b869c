/*
 * Writes a ChartType as a start element, its title and legend as nested title and legend elements,
 * and then an end element. The element name comes from the bean or from the caller, depending on
 * which output overload is used.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ChartTypeSAXOut implements IBeanSAXOut {
  public String getTagName() {
    return "chart-type";
  }
  public void output( ISAXOut pSAXOut, IBean pBean) {
    ChartType theChartType = (ChartType) pBean;
    AttributesImpl theAttrs = new AttributesImpl();
    buildAttributes( theChartType, theAttrs);
    pSAXOut.startElement( pBean.getTagName(), theAttrs);
    outputChild( pSAXOut, theChartType);
    outputChildren( pSAXOut, theChartType);
    pSAXOut.endElement( pBean.getTagName());
  }
  public void output( ISAXOut pSAXOut, IBean pBean, String psTagName) {
    ChartType theChartType = (ChartType) pBean;
    AttributesImpl theAttrs = new AttributesImpl();
    buildAttributes( theChartType, theAttrs);
    pSAXOut.startElement( psTagName, theAttrs);
    outputChild( pSAXOut, theChartType);
    outputChildren( pSAXOut, theChartType);
    pSAXOut.endElement( psTagName);
  }
  /**
   * Adds nothing, so the element carries no attributes.
   */
  public void buildAttributes( ChartType pChartType, AttributesImpl attributes) {
  }
  public void outputChild( ISAXOut pSAXOut, ChartType pChartType) {
    pSAXOut.output( pChartType.getTitle(), "title");
    pSAXOut.output( pChartType.getLegend(), "legend");
  }
  /**
   * Empty; runs after title and legend are written and before the end element.
   */
  public void outputChildren( ISAXOut pSAXOut, ChartType pChartType) {
  }

}
