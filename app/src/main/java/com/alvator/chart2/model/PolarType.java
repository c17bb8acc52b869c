/*
 * Holds the settings of a polar chart type: one key source, a list of value sources, a PolarUi
 * with axis and value settings, and a flag that keeps keys in their original order. Loading,
 * disposal and deep copying walk down into these three parts, and each part may be null.
 * PolarTypeSAX builds this bean from XML and PolarTypeSAXOut writes it back, both under the
 * "polar" tag.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

public class PolarType extends ChartType implements IBean,ICategoryType {
  public static boolean isHidden(String propName) {
    return false;
  }

  public String getTagName() {
    return "polar";
  }

  /**
   * Runs the superclass step first, then passes the loaded notice to each part that is present, so
   * a type read with no "polar-ui" element still loads.
   */
  public void loaded() {
    super.loaded();
    if (m_KeySource != null) m_KeySource.loaded();
    if (m_ValueSource != null) m_ValueSource.loaded();
    if (m_PolarUi != null) m_PolarUi.loaded();
  }

  /**
   * Disposes each part and then sets it to null, so a second call does nothing for these parts.
   * The superclass is not called from here.
   */
  public void dispose() {
    if (m_KeySource != null) {
      if (m_KeySource != null) m_KeySource.dispose();
      m_KeySource = null;
    }
    if (m_ValueSource != null) {
      if (m_ValueSource != null) m_ValueSource.dispose();
      m_ValueSource = null;
    }
    if (m_PolarUi != null) {
      if (m_PolarUi != null) m_PolarUi.dispose();
      m_PolarUi = null;
    }
  }

  /**
   * The flag is written as "Yes" or "No" before the superclass attributes, the same text that
   * PolarTypeSAX checks when it reads the attribute back.
   */
  public void copyAttrs(Element element) {
    element.setAttribute("retain-key-order",(m_RetainKeyOrder ? "Yes" : "No"));
    super.copyAttrs(element);
  }

  /**
   * At this level only the retain-key-order flag is copied. The key source, value sources and
   * PolarUi are not set by this method.
   */
  public Object shallowCopy() throws InstantiationException,IllegalAccessException {
    PolarType result = (PolarType) super.shallowCopy();
    result.m_RetainKeyOrder = m_RetainKeyOrder;
    return result;
  }

  public PolarType() {
  }

  /**
   * Registers the new type with the given chart as soon as it is built. The chart must not be
   * null.
   */
  public PolarType(Chart chart) {
    chart.setChartType(this);
  }

  public boolean isInverted() {
    return false;
  }

  public void setInverted(boolean inverted) {
  }

  public ControlSource getKeySource() {
    return m_KeySource;
  }

  public void setKeySource(ControlSource value) {
    m_KeySource = value;
  }

  public ControlSourceList getValueSource() {
    return m_ValueSource;
  }

  public void setValueSource(ControlSourceList value) {
    m_ValueSource = value;
  }

  public PolarUi getPolarUi() {
    return m_PolarUi;
  }

  public void setPolarUi(PolarUi value) {
    m_PolarUi = value;
  }

  public boolean isRetainKeyOrder() {
    return m_RetainKeyOrder;
  }

  public void setRetainKeyOrder(boolean retainKeyOrder) {
      m_RetainKeyOrder = retainKeyOrder;
  }

	/**
	 * Builds a plain PolarType, so the copy is always this exact class, and fills it through
	 * copyInto.
	 */
	public PolarType deepCopy() {
		PolarType result = new PolarType();
    copyInto(result);
    return result;
  }

  /**
   * Each present part gets its own deepCopy, so changing the copy's sources or UI leaves this
   * object unchanged. Parts that are null stay null in the copy.
   */
  protected void copyInto(PolarType result) {
		super.copyInto(result);
    result.m_RetainKeyOrder = m_RetainKeyOrder;
    if (m_KeySource != null) result.m_KeySource = m_KeySource.deepCopy();
    if (m_ValueSource != null) result.m_ValueSource = m_ValueSource.deepCopy();
    if (m_PolarUi != null) result.m_PolarUi = m_PolarUi.deepCopy();
  }

  protected ControlSource m_KeySource;
  protected ControlSourceList m_ValueSource;
  protected PolarUi m_PolarUi;
  protected boolean m_RetainKeyOrder;
}
