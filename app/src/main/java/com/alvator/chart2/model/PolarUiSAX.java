/*
 * SAX reader for a PolarUi. It creates the bean, registers it with AbstractUiSAX, and sends "axis"
 * and "value" children to their own delegates. The resulting objects are stored when those
 * elements close, and all other elements go to the superclass.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class PolarUiSAX extends AbstractUiSAX {
  public PolarUiSAX() {
    this("polar-ui");
  }

  public PolarUiSAX(String tag) {
    m_Tag = tag;
    setPolarUi(new PolarUi());
  }

  public String getTag() {
    return m_Tag;
  }

  protected void setPolarUi(PolarUi polarUi) {
    m_PolarUi = polarUi;
    setAbstractUi(polarUi);
  }

  public Object getObject() {
    return m_PolarUi;
  }

  @Override
  protected void doStart(String localName,Attributes attributes) {
    // The tag match is checked first, so an element with the same name as the configured tag reads
    // attributes only once. Later matches fall through to the superclass.
    if (!m_AttributesInitialized && (localName.equals(m_Tag)))
      initAttributes(attributes);
    else if (localName.equals("axis"))
      m_Delegate = new AxisSAX("axis");
    else if (localName.equals("value"))
      m_Delegate = new ValueSAX("value");
    else
      super.doStart(localName,attributes);
  }

  @Override
  protected void initAttributes(Attributes attributes) {

    super.initAttributes(attributes);
  }

  @Override
  protected void doEnd(String localName) {
    // Picks up the object from the delegate that doStart created for the same name. A value parsed
    // this way replaces any part set by PolarUi.init.
    if (localName.equals("axis"))
        m_PolarUi.setAxis((Axis)m_Delegate.getObject());
    else if (localName.equals("value"))
        m_PolarUi.setValue((Value)m_Delegate.getObject());
    else
      super.doEnd(localName);
  }

  protected PolarUi m_PolarUi;
  private String m_Tag;
}
