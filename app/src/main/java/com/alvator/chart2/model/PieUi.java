/*
 * Holds the display settings for a pie chart. These are the label format and position, the
 * exploded sector number and percentage, a value background color, and child Value and Font
 * objects. The no-arg constructor builds a value font, a visible Value, label format "{0}" and
 * position "none". The value background gets its default only in loaded. shallowCopy copies only
 * the scalar settings, while copyInto also clones Value and Font.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.Arrays;

@SuppressWarnings({"unused","serial"})
public class PieUi extends AbstractUi implements IBean {

  public static final String TYPE_PIE = "Pie";
  public static final String TYPE_RING = "Pie-Ring";
  public static final String TYPE_3D = "Pie-3D";
  public static final String TYPE_MULTI = "Pie-Multi";
  public static final String TYPE_MULTI_RING = "Pie-Multi-Ring";
  public static final String TYPE_MULTI_3D = "Pie-Multi-3D";

  // The hide list is empty, so this returns false for every property name.
  static public boolean isHidden(String reportProperty) {
    String[] hide = new String[] {
    };
    return Arrays.asList(hide).contains(reportProperty);
  }

  public PieUi() {
    m_Font = new Font(Font.VALUE_FONT);
    m_Value = new Value();
    m_Value.setVisible(true);
    m_LabelFormat = "{0}";
    m_LabelPosition = "none";
  }
  @Override
  public String getTagName() { return "pie-ui"; }
  @Override
  public void loaded() {
    super.loaded();
    if (m_Value != null)
      m_Value.loaded();
    if (m_Font != null)
      m_Font.loaded();
    // The background default is applied at load time rather than in the constructor, so a parsed
    // pie-ui without value-background ends up "rgb(255,255,192)", while a PieUi built in code and
    // never loaded keeps null.
    if (m_ValueBackground == null)
      m_ValueBackground = "rgb(255,255,192)";
  }
  @Override
  public void dispose() {
    // Value and Font are disposed and cleared, so later calls to loaded or deepCopy skip them.
    if (m_Value != null) {
      if (m_Value != null)
        m_Value.dispose();
      m_Value = null;
    }
    if (m_Font != null) {
      if (m_Font != null)
        m_Font.dispose();
      m_Font = null;
    }
  }
  @Override
  public void copyAttrs(Element elt) {
    if (m_LabelFormat != null)
      elt.setAttribute("label-format", m_LabelFormat);
    if (m_LabelPosition != null)
      elt.setAttribute("label-position", m_LabelPosition);
      // The two explode values are always written, for example "0" and "0.0" for a fresh object;
      // the string settings are skipped when null.
      elt.setAttribute("explode-sector", Integer.toString(m_ExplodeSector));
      elt.setAttribute("explode-percentage", Float.toString(m_ExplodePercentage));
    if (m_ValueBackground != null)
      elt.setAttribute("value-background", m_ValueBackground);
    super.copyAttrs(elt);
  }
  @Override
  public Object shallowCopy()
  throws InstantiationException, IllegalAccessException {
    // Value and Font are not set by this method, only the five scalar settings.
    PieUi copy = (PieUi) super.shallowCopy();
    copy.m_LabelFormat = m_LabelFormat;
    copy.m_LabelPosition = m_LabelPosition;
    copy.m_ExplodeSector = m_ExplodeSector;
    copy.m_ExplodePercentage = m_ExplodePercentage;
    copy.m_ValueBackground = m_ValueBackground;
    return copy;
  }
  public PieUi(PieType parent) {
    // Unlike the no-arg constructor, this one sets only the label format, so Font, Value and the
    // label position stay null.
    parent.setPieUi(this);
    m_LabelFormat = "{0}";
  }
  protected Value m_Value;
  protected Font m_Font;
  protected String m_LabelFormat;
  protected String m_LabelPosition;
  protected int m_ExplodeSector;
  protected float m_ExplodePercentage;
  protected String m_ValueBackground;
  public Value getValue() {
    return m_Value;
  }
  public void setValue(Value child) {
    m_Value = child;
  }
  public Font getFont() {
    return m_Font;
  }
  public void setFont(Font child) {
    m_Font = child;
  }
  public String getLabelFormat() {
    return m_LabelFormat;
  }
  public void setLabelFormat(String val) {
    m_LabelFormat = val;
  }
  public String getLabelPosition() {
    return m_LabelPosition;
  }
  public void setLabelPosition(String val) {
    m_LabelPosition = val;
  }
  public int getExplodeSector() {
    return m_ExplodeSector;
  }
  public void setExplodeSector(int val) {
    m_ExplodeSector = val;
  }
  public float getExplodePercentage() {
    return m_ExplodePercentage;
  }
  public void setExplodePercentage(float val) {
    m_ExplodePercentage = val;
  }
  public String getValueBackground() {
    return m_ValueBackground;
  }
  public void setValueBackground(String val) {
    m_ValueBackground = val;
  }
  public PieUi deepCopy() {
    // The no-arg constructor already makes a default Font and a visible Value; copyInto replaces
    // them only when this object has its own, so copying a PieUi whose Value is null still gives
    // the copy a default visible Value.
    PieUi copy = new PieUi();
    copyInto(copy);
    return copy;
  }
  protected void copyInto(PieUi copy) {
    super.copyInto(copy);
    copy.m_LabelFormat = m_LabelFormat;
    copy.m_LabelPosition = m_LabelPosition;
    copy.m_ExplodeSector = m_ExplodeSector;
    copy.m_ExplodePercentage = m_ExplodePercentage;
    copy.m_ValueBackground = m_ValueBackground;
    if (m_Value != null) {

      copy.m_Value = m_Value.deepCopy();
    }
    if (m_Font != null) {

      copy.m_Font = m_Font.deepCopy();
    }
  }
}
