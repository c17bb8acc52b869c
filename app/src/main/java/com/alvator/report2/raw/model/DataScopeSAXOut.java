/*
 * Writes a DataScope back out as one XML element. buildAttributes gathers the non-null
 * datasource-name and range values, then the element is opened, the two child hooks run and the
 * element is closed.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class DataScopeSAXOut implements IBeanSAXOut {
  public String getTagName() {
    return "datascope";
  }
  public void output(ISAXOut output, IBean bean) {
    DataScope domainBean =(DataScope)bean;
    AttributesImpl atts = new AttributesImpl();
    buildAttributes(domainBean, atts);
    output.startElement(bean.getTagName(), atts);
    outputChild(output, domainBean);
    outputChildren(output, domainBean);
    output.endElement(bean.getTagName());
  }
  /**
   * Runs the same sequence as the other overload, but the caller supplies the element name instead
   * of the bean, so the scope can be written under another tag.
   */
  public void output(ISAXOut output, IBean bean, String tag) {
    DataScope domainBean =(DataScope)bean;
    AttributesImpl atts = new AttributesImpl();
    buildAttributes(domainBean, atts);
    output.startElement(tag, atts);
    outputChild(output, domainBean);
    outputChildren(output, domainBean);
    output.endElement(tag);
  }
  public void buildAttributes(DataScope domainBean, AttributesImpl atts) {
    String attrVal;
    String attrName;
    attrVal = domainBean.getDataSourceName();
    if (attrVal != null) {
      attrName = "datasource-name";
      atts.addAttribute("", attrName, attrName, "CDATA", attrVal);
    }
    attrVal = domainBean.getRange();
    if (attrVal != null) {
      attrName = "range";
      atts.addAttribute("", attrName, attrName, "CDATA", attrVal);
    }
  }
  /**
   * Both hooks are empty, so a data scope is written with attributes only.
   */
  public void outputChild(ISAXOut output, DataScope model) {
  }
  public void outputChildren(ISAXOut output, DataScope model) {
  }
}
