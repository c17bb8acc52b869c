/*
 * Parses a datasource element into a DataSource. Its own attributes are read on the first start of
 * its tag, and each param or filter child is handed to a fresh ParameterSAX or FilterSAX delegate.
 * When that child's end tag arrives, the delegate's finished object is added to the bean.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class DataSourceSAX extends BasicSAXDelegate {
  public DataSourceSAX() {
    this("datasource");
  }
  public DataSourceSAX(String tag) {
    m_Tag = tag;
    DataSource bean = new DataSource();
    setDataSource(bean);
  }
  private String m_Tag;
  public String getTag() {
    return m_Tag;
  }
  protected DataSource m_DataSource;
  protected void setDataSource(DataSource value) {
    m_DataSource = value;
  }
  public Object getObject() {
    return m_DataSource;
  }
  protected void doStart(String localName, Attributes atts) {
    if (!m_AttributesInitialized && localName.equals(m_Tag)) {
      initAttributes(atts);
    } else if (localName.equals("param")) {
      m_Delegate = new ParameterSAX("param");
    } else if (localName.equals("filter")) {
      m_Delegate = new FilterSAX("filter");
    } else {
      super.doStart(localName, atts);
    }
  }
  protected void initAttributes(Attributes atts) {
    m_DataSource.setName(atts.getValue("name"));
    m_DataSource.setDataSourceName(atts.getValue("datasource-name"));
    // Only the exact text Yes turns tabulate on. Any other present value, such as yes or No, turns
    // it off, and an absent attribute keeps the default of true.
    String val = atts.getValue("tabulate");
    if (val != null) {
      m_DataSource.setTabulate("Yes".equals(val));
    }
    super.initAttributes(atts);
  }
  protected void doEnd(String localName) {
    if (localName.equals("param")) {
      Parameter child = (Parameter)m_Delegate.getObject();
      m_DataSource.addParameter(child);
    } else if (localName.equals("filter")) {
      Filter child = (Filter)m_Delegate.getObject();
      m_DataSource.addFilter(child);
    } else {
      super.doEnd(localName);
    }
  }
}
