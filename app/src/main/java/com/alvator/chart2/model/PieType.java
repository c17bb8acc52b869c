/*
 * Models a pie chart type. It holds a key source, a list of value sources, a PieUi child, and the
 * inverted and retain-key-order flags. loaded runs the ChartType step first and then passes the
 * call to each child that is present. dispose releases each child and clears its field. copyAttrs
 * and shallowCopy deal only with the two flags. deepCopy also clones all three children, so the
 * copy shares none of them with the original.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

import java.util.Arrays;

@SuppressWarnings({"unused","serial"})
public class PieType extends ChartType implements IBean, ICategoryType {

  // The hide list is empty, so no property name is ever reported as hidden.
  static public boolean isHidden(String reportProperty) {
    String[] hide = new String[] {
    };
    return Arrays.asList(hide).contains(reportProperty);
  }

  public PieType() {
  }
  @Override
  public String getTagName() { return "pie"; }
  @Override
  public void loaded() {
    // The base class is loaded before the children, and a null child is skipped.
    super.loaded();
    if (m_KeySource != null)
      m_KeySource.loaded();
    if (m_ValueSource != null)
      m_ValueSource.loaded();
    if (m_PieUi != null)
      m_PieUi.loaded();
  }
  @Override
  public void dispose() {
    // Each child is disposed and then set to null, so a later loaded or deepCopy on this object
    // skips it.
    if (m_KeySource != null) {
      if (m_KeySource != null)
        m_KeySource.dispose();
      m_KeySource = null;
    }
    if (m_ValueSource != null) {
      if (m_ValueSource != null)
        m_ValueSource.dispose();
      m_ValueSource = null;
    }
    if (m_PieUi != null) {
      if (m_PieUi != null)
        m_PieUi.dispose();
      m_PieUi = null;
    }
  }
  @Override
  public void copyAttrs(Element elt) {
      // Both flags are always written, as "Yes" or "No"; the child objects are not written by this
      // method.
      elt.setAttribute("inverted", m_Inverted ? ("Yes") : ("No"));
      elt.setAttribute("retain-key-order", m_RetainKeyOrder ? ("Yes") : ("No"));
      super.copyAttrs(elt);
  }
  @Override
  public Object shallowCopy()
  throws InstantiationException, IllegalAccessException {
    // Only the two flags are added on top of the base copy; this method does not set the key
    // source, value sources or PieUi.
    PieType copy = (PieType) super.shallowCopy();
    copy.m_Inverted = m_Inverted;
    copy.m_RetainKeyOrder = m_RetainKeyOrder;
    return copy;
  }
  public PieType(Chart parent) {
    // Registers this object as the parent's chart type; all children start as null, unlike a
    // PieType filled in by PieTypeSAX.
    parent.setChartType(this);
  }
  protected ControlSource m_KeySource;
  protected ControlSourceList m_ValueSource;
  protected PieUi m_PieUi;
  protected boolean m_Inverted;
  protected boolean m_RetainKeyOrder;
  public ControlSource getKeySource() {
    return m_KeySource;
  }
  public void setKeySource(ControlSource child) {
    m_KeySource = child;
  }
  public ControlSourceList getValueSource() {
    return m_ValueSource;
  }
  public void setValueSource(ControlSourceList child) {
    m_ValueSource = child;
  }
  public PieUi getPieUi() {
    return m_PieUi;
  }
  public void setPieUi(PieUi child) {
    m_PieUi = child;
  }
  public boolean isInverted() {
    return m_Inverted;
  }
  public void setInverted(boolean val) {
    m_Inverted = val;
  }
  public boolean isRetainKeyOrder() {
    return m_RetainKeyOrder;
  }
  public void setRetainKeyOrder(boolean val) {
    m_RetainKeyOrder = val;
  }
  public PieType deepCopy() {
    // The copy starts empty, and copyInto fills it, deep-copying each child that is not null.
    PieType copy = new PieType();
    copyInto(copy);
    return copy;
  }
  protected void copyInto(PieType copy) {
    // The ChartType fields are copied first, then the flags, then clones of any children that are
    // present.
    super.copyInto(copy);
    copy.m_Inverted = m_Inverted;
    copy.m_RetainKeyOrder = m_RetainKeyOrder;
    if (m_KeySource != null) {

      copy.m_KeySource = m_KeySource.deepCopy();
    }
    if (m_ValueSource != null) {

      copy.m_ValueSource = m_ValueSource.deepCopy();
    }
    if (m_PieUi != null) {

      copy.m_PieUi = m_PieUi.deepCopy();
    }
  }
}
