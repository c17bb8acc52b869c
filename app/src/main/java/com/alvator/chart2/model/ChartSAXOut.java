/*
 * Writes a Chart as SAX events. It starts an element carrying the chart's attributes, then writes
 * the chart type, group and on-configure script as nested elements, then ends the element. The two
 * output methods differ only in the element name: one takes it from the bean's getTagName, the
 * other from the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;
import com.alvator.ui.StandardColor;

import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

public class ChartSAXOut implements IBeanSAXOut {
  public String getTagName() {
    return "chart";
  }
  public void output( ISAXOut pSAXOut, IBean pBean) {
    Chart theChart = (Chart) pBean;
    AttributesImpl theAttrs = new AttributesImpl();
    buildAttributes( theChart, theAttrs);
    pSAXOut.startElement( pBean.getTagName(), theAttrs);
    outputChild( pSAXOut, theChart);
    outputChildren( pSAXOut, theChart);
    pSAXOut.endElement( pBean.getTagName());
  }
  public void output( ISAXOut pSAXOut, IBean pBean, String psTagName) {
    Chart theChart = (Chart) pBean;
    AttributesImpl theAttrs = new AttributesImpl();
    buildAttributes( theChart, theAttrs);
    pSAXOut.startElement( psTagName, theAttrs);
    outputChild( pSAXOut, theChart);
    outputChildren( pSAXOut, theChart);
    pSAXOut.endElement( psTagName);
  }
  /**
   * Every attribute uses an empty namespace, the same local and qualified name, and CDATA type.
   * Category, type and locale are added only when non-null; locale is written with
   * Locale.toString, giving en_US for English, United States. background-color is added only when
   * StandardColor returns a name.
   */
  public void buildAttributes( Chart pChart, AttributesImpl attributes) {
    final String attrTypeCData = "CDATA";

    String sAttrValue = null;
    String sAttrName = null;

    sAttrValue = pChart.getCategory();
    if (sAttrValue != null) {
      sAttrName = "category";
      attributes.addAttribute( "", sAttrName, sAttrName, attrTypeCData, sAttrValue);
    }
    sAttrValue = pChart.getType();
    if (sAttrValue != null) {
      sAttrName = "type";
      attributes.addAttribute( "", sAttrName, sAttrName, attrTypeCData, sAttrValue);
    }
    sAttrName = "locale";
    Locale theLocale = pChart.getLocale();
    if (theLocale != null) attributes.addAttribute( "", sAttrName, sAttrName, attrTypeCData, theLocale.toString());

    sAttrName = "background-color";
    sAttrValue = StandardColor.getColorName( pChart.getBackgroundColor());
    if (sAttrValue != null) {
      attributes.addAttribute( "", sAttrName, sAttrName, attrTypeCData, sAttrValue);
    }
  }
  /**
   * The chart type goes through the one-argument output. Group and script are given the names
   * group and on-configure, which are the names ChartSAX looks for.
   */
  public void outputChild( ISAXOut pSAXOut, Chart pChart) {
    pSAXOut.output( pChart.getChartType());
    pSAXOut.output( pChart.getGroup(), "group");
    pSAXOut.output( pChart.getOnConfigure(), "on-configure");
  }
  /**
   * Empty; runs after outputChild and just before the end element.
   */
  public void outputChildren( ISAXOut pSAXOut, Chart pChart) {
  }

}
