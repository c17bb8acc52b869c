/*
 * Groups the axis and value settings of a polar chart under a "polar-ui" tag, on top of the shared
 * UI settings in AbstractUi. Loading, disposal and deep copying reach both parts when they are
 * present. PolarUiSAX and PolarUiSAXOut move it to and from XML.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class PolarUi extends AbstractUi implements IBean {
  public static boolean isHidden(String propName) {
    return false;
  }

  public String getTagName() {
    return "polar-ui";
  }

  public void loaded() {
    super.loaded();
    if (m_Axis != null) m_Axis.loaded();
    if (m_Value != null) m_Value.loaded();
  }

  /**
   * Disposes each part and then sets it to null, so a repeated call is harmless. The superclass is
   * not called.
   */
  public void dispose() {
    if (m_Axis != null) {
      if (m_Axis != null) m_Axis.dispose();
      m_Axis = null;
    }
    if (m_Value != null) {
      if (m_Value != null) m_Value.dispose();
      m_Value = null;
    }
  }

  public void copyAttrs(Element element) {
    super.copyAttrs(element);
  }

  /**
   * Adds no fields of its own, so the result is exactly what AbstractUi.shallowCopy produces.
   */
  public Object shallowCopy() throws InstantiationException,IllegalAccessException {
	  return (PolarUi) super.shallowCopy();
  }

  /**
   * Always replaces the axis and value with new, empty objects, so calling it on a loaded UI drops
   * the old parts without disposing them.
   */
  public void init() {
    super.init();
    m_Axis = new Axis();
    m_Value = new Value();
  }

  public Axis getAxis() {
    return m_Axis;
  }

  public void setAxis(Axis value) {
    m_Axis = value;
  }

  public Value getValue() {
    return m_Value;
  }

  public void setValue(Value value) {
    m_Value = value;
  }

	 public PolarUi deepCopy() {
	    PolarUi result = new PolarUi();
	    copyInto(result);
	    return result;
	  }

  /**
   * Copies each present part through its own deepCopy after the superclass fields, so the copy
   * shares no Axis or Value with this object.
   */
  protected void copyInto(PolarUi result) {
	  super.copyInto(result);
	    if (m_Axis != null) result.m_Axis = m_Axis.deepCopy();
	    if (m_Value != null) result.m_Value = m_Value.deepCopy();
  }

  protected Axis m_Axis;
  protected Value m_Value;
}
