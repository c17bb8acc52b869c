/*
 * Holds a painter's three settings: pattern, color and enabled flag, which default to "None",
 * "rgb(0,0,0)" and true. Fields set to null mean "not set", and copyAttrs skips them. copyAttrs
 * writes the fields as element attributes, with the flag written as "Yes" or "No". shallowCopy and
 * copyInto both copy exactly these three fields, so they must be kept in step when a field is
 * added.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.Arrays;

@SuppressWarnings({"unused","serial"})
public class Painter implements IBean {

  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Painter.class);
  protected boolean m_IsLoaded;
  protected static void logError(String msg) { m_Log.error(msg); }
  protected static void logError(String msg, Throwable e) {
    m_Log.error(msg, e);
  }
  protected static void logInfo(String msg) { m_Log.info(msg); }

  // The hide list is empty, so this returns false for every property name, null included.
  static public boolean isHidden(String reportProperty) {
    String[] hide = new String[] {
    };
    return Arrays.asList(hide).contains(reportProperty);
  }

  protected String m_Pattern;
  public Painter() {
    m_Pattern = "None";
    m_Color = "rgb(0,0,0)";
    m_Enabled = true;
  }
  @Override
  public String getTagName() { return "painter"; }
  @Override
  public void loaded() {
    m_IsLoaded = true;
  }
  @Override
  public void dispose() {
  }
  // A field that is null is not written at all, so a missing attribute and a null field look the
  // same to a reader.
  public void copyAttrs(Element elt) {
    if (m_Pattern != null)
      elt.setAttribute("pattern", m_Pattern);
    if (m_Color != null)
      elt.setAttribute("color", m_Color);
    if (m_Enabled != null)
      elt.setAttribute("enabled", m_Enabled ? ("Yes") : ("No"));
  }
  public Object shallowCopy()
  throws InstantiationException, IllegalAccessException {
    // The copy is created through the runtime class, so a subclass needs an accessible no-arg
    // constructor or the reflective exceptions reach the caller; m_IsLoaded is not copied and
    // stays false.
    Painter copy = (Painter) getClass().newInstance();
    copy.m_Pattern = m_Pattern;
    copy.m_Color = m_Color;
    copy.m_Enabled = m_Enabled;
    return copy;
  }
  protected String m_Color;
  // The field is a Boolean rather than a boolean so that null can mean "unset"; isEnabled may
  // therefore return null, and unboxing it without a check throws.
  protected Boolean m_Enabled;
  public String getPattern() {
    return m_Pattern;
  }
  public void setPattern(String val) {
    m_Pattern = val;
  }
  public String getColor() {
    return m_Color;
  }
  public void setColor(String val) {
    m_Color = val;
  }
  public Boolean isEnabled() {
    return m_Enabled;
  }
  public void setEnabled(Boolean val) {
    m_Enabled = val;
  }
  public Painter deepCopy() {
    // This always builds a plain Painter, even when called on a subclass; the copied values are
    // strings and a Boolean, so the copy shares those references.
    Painter copy = new Painter();
    copyInto(copy);
    return copy;
  }
  protected void copyInto(Painter copy) {
    copy.m_Pattern = m_Pattern;
    copy.m_Color = m_Color;
    copy.m_Enabled = m_Enabled;
  }
}
