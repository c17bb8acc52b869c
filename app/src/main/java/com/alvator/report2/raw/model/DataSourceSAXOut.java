/*
 * Serializes a DataSource as one XML element whose attributes come from buildAttributes. Its body
 * holds a parameters wrapper and a filters wrapper, and each is filled by passing the bean's
 * iterator to the output sink.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class DataSourceSAXOut implements IBeanSAXOut {
  public String getTagName() {
    return "datasource";
  }
  public void output(ISAXOut output, IBean bean) {
    DataSource domainBean =(DataSource)bean;
    AttributesImpl atts = new AttributesImpl();
    buildAttributes(domainBean, atts);
    output.startElement(bean.getTagName(), atts);
    outputChild(output, domainBean);
    outputChildren(output, domainBean);
    output.endElement(bean.getTagName());
  }
  /**
   * Works like the other overload, except that the caller picks the element name.
   */
  public void output(ISAXOut output, IBean bean, String tag) {
    DataSource domainBean =(DataSource)bean;
    AttributesImpl atts = new AttributesImpl();
    buildAttributes(domainBean, atts);
    output.startElement(tag, atts);
    outputChild(output, domainBean);
    outputChildren(output, domainBean);
    output.endElement(tag);
  }
  public void buildAttributes(DataSource domainBean, AttributesImpl atts) {
    String attrVal;
    String attrName;
    attrVal = domainBean.getName();
    if (attrVal != null) {
      attrName = "name";
      atts.addAttribute("", attrName, attrName, "CDATA", attrVal);
    }
    attrVal = domainBean.getDataSourceName();
    if (attrVal != null) {
      attrName = "datasource-name";
      atts.addAttribute("", attrName, attrName, "CDATA", attrVal);
    }
    // Tabulate is emitted even at its default, so the output always carries it as Yes or No.
    attrVal = domainBean.isTabulate() ? "Yes" : "No";
    attrName = "tabulate";
    atts.addAttribute("", attrName, attrName, "CDATA", attrVal);
  }
  public void outputChild(ISAXOut output, DataSource model) {
  }
  /**
   * Both wrapper elements are written even when they are empty. Parameters come out in the map's
   * iteration order, which is unspecified for the default HashMap, while filters keep list order.
   */
  public void outputChildren(ISAXOut output, DataSource model) {
    output.startElement("parameters", new AttributesImpl());
    output.output(model.getParameterIterator());
    output.endElement("parameters");
    output.startElement("filters", new AttributesImpl());
    output.output(model.getFilterIterator());
    output.endElement("filters");
  }
}
