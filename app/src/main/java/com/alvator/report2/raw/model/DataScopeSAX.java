/*
 * Parses a datascope element into a DataScope bean that is created when the parser is built. The
 * first start of the configured tag copies the datasource-name and range attributes into the bean,
 * and getObject hands the bean to the caller.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class DataScopeSAX extends BasicSAXDelegate {
  public DataScopeSAX() {
    this("datascope");
  }
  public DataScopeSAX(String tag) {
    m_Tag = tag;
    DataScope bean = new DataScope();
    setDataScope(bean);
  }
  private String m_Tag;
  public String getTag() {
    return m_Tag;
  }
  protected DataScope m_DataScope;
  protected void setDataScope(DataScope value) {
    m_DataScope = value;
  }
  public Object getObject() {
    return m_DataScope;
  }
  protected void doStart(String localName, Attributes atts) {
    if (!m_AttributesInitialized && localName.equals(m_Tag)) {
      initAttributes(atts);
    } else {
      super.doStart(localName, atts);
    }
  }
  protected void initAttributes(Attributes atts) {
    m_DataScope.setDataSourceName(atts.getValue("datasource-name"));
    // A missing range attribute yields null here, which replaces the Record default.
    m_DataScope.setRange(atts.getValue("range"));
    super.initAttributes(atts);
  }
  protected void doEnd(String localName) {
    super.doEnd(localName);
  }
}
