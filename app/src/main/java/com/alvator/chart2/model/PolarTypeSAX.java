/*
 * Streaming SAX reader that turns a "polar" element into a PolarType. The constructor creates the
 * empty bean and registers it with the superclass through setPolarType. The opening tag sets the
 * attributes, and each known child element gets its own delegate reader. When that child closes,
 * doEnd takes the delegate's object and stores it in the bean.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class PolarTypeSAX extends ChartTypeSAX {
  public PolarTypeSAX() {
    this("polar");
  }

  public PolarTypeSAX(String tag) {
    m_Tag = tag;
    setPolarType(new PolarType());
  }

  public String getTag() {
    return m_Tag;
  }

  /**
   * Keeps its own typed reference and also passes the bean to ChartTypeSAX, so inherited
   * chart-type elements fill the same object.
   */
  protected void setPolarType(PolarType polarType) {
    m_PolarType = polarType;
    setChartType(polarType);
  }

  public Object getObject() {
    return m_PolarType;
  }

  @Override
  protected void doStart(String localName,Attributes attributes) {
    // Only the first element whose name matches the configured tag reads attributes. The three
    // known children get a fresh delegate each time, and every other name goes to the superclass.
    if (!m_AttributesInitialized && (localName.equals(m_Tag)))
      initAttributes(attributes);
    else if (localName.equals("key-source"))
      m_Delegate = new ControlSourceSAX("key-source");
    else if (localName.equals("value-sources"))
      m_Delegate = new ControlSourceListSAX("value-sources");
    else if (localName.equals("polar-ui"))
      m_Delegate = new PolarUiSAX("polar-ui");
    else
      super.doStart(localName,attributes);
  }

  @Override
  protected void initAttributes(Attributes attributes) {
    String temp = attributes.getValue("retain-key-order");
    // A missing attribute leaves the current value, which is false by default. Any other text,
    // such as "yes" or "true", gives false because the test for "Yes" is case-sensitive.
    if (temp != null) m_PolarType.setRetainKeyOrder("Yes".equals(temp));
    super.initAttributes(attributes);
  }

  @Override
  protected void doEnd(String localName) {
    // Relies on doStart having set m_Delegate for the same element name. The cast fails if the
    // delegate built a different type.
    if (localName.equals("key-source"))
        m_PolarType.setKeySource((ControlSource)m_Delegate.getObject());
    else if (localName.equals("value-sources"))
        m_PolarType.setValueSource((ControlSourceList)m_Delegate.getObject());
    else if (localName.equals("polar-ui"))
        m_PolarType.setPolarUi((PolarUi)m_Delegate.getObject());
    else
      super.doEnd(localName);
  }

  protected PolarType m_PolarType;
  private String m_Tag;
}
