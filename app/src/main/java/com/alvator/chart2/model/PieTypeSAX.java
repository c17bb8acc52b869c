/*
 * Parses a pie element into a PieType. The first start of the configured tag reads the two flag
 * attributes, then hands the rest to ChartTypeSAX. A key-source, value-sources or pie-ui start tag
 * gets its own sub-delegate. When the same name ends, the object that delegate built is attached
 * to the PieType. Any other name goes to ChartTypeSAX.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class PieTypeSAX extends ChartTypeSAX {
  protected PieType m_PieType;
  private String m_Tag;
  public PieTypeSAX() {
    this("pie");
  }
  public PieTypeSAX(String tag) {
    m_Tag = tag;
    setPieType(new PieType());
  }
  public String getTag() {
    return m_Tag;
  }
  protected void setPieType(PieType pieType) {
    // The same object is also given to ChartTypeSAX, so the base delegate fills the inherited
    // fields of this PieType rather than a separate object.
    m_PieType = pieType;
    setChartType((ChartType)pieType);
  }
  @Override
  public Object getObject() {
    return m_PieType;
  }
  @Override
  protected void doStart(String name, Attributes attributes) {
    if (!m_AttributesInitialized && name.equals(m_Tag)) {
      initAttributes(attributes);
    }
    else if (name.equals("key-source")) {
      // Each child start tag replaces m_Delegate; doEnd reads the object back from it when the
      // element of the same name closes.
      m_Delegate = new ControlSourceSAX("key-source");
    }
    else if (name.equals("value-sources")) {
      m_Delegate = new ControlSourceListSAX("value-sources");
    }
    else if (name.equals("pie-ui")) {
      m_Delegate = new PieUiSAX("pie-ui");
    }
    else {
      super.doStart(name, attributes);
    }
  }
  @Override
  protected void initAttributes(Attributes attributes) {
        {
          // A missing attribute leaves the flag at false; only exactly "Yes" sets it to true, and
          // any other text clears it.
          String val = attributes.getValue("inverted");
          if (val != null) {

m_PieType.setInverted("Yes".equals(val));
          }
        }
        {
          String val = attributes.getValue("retain-key-order");
          if (val != null) {

m_PieType.setRetainKeyOrder("Yes".equals(val));
          }
        }
    super.initAttributes(attributes);
  }
  @Override
  protected void doEnd(String name) {
    if (name.equals("key-source")) {
      // The casts rely on doStart having created the matching delegate type for this element name.
      m_PieType.setKeySource((ControlSource)m_Delegate.getObject());
    }
    else if (name.equals("value-sources")) {
      m_PieType.setValueSource((ControlSourceList)m_Delegate.getObject());
    }
    else if (name.equals("pie-ui")) {
      m_PieType.setPieUi((PieUi)m_Delegate.getObject());
    }
    else { super.doEnd(name); }
  }
}
