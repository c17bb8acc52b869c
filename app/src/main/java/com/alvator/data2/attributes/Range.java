/*
 * Holds start and stop bounds as unconverted strings in a data attribute. They are read from start
 * and stop XML attributes or from a two-part '|'-separated memento, and written back the same
 * ways.
 */
package com.alvator.data2.attributes;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;

public class Range extends DataAttribute {

  public static final String NAME = "Range";

  public static DataAttribute newRange(Element e) {
    return new Range(e.getAttributeValue("start"), e.getAttributeValue("stop"));
  }

  public static DataAttribute newRange(String m) {
    String[] components = StringUtil.arrayOfSubstrings(m, '|');
    // Any part count other than two yields null; the bounds stay as text and are never parsed or
    // compared.
    if (components.length != 2)
      return null;
    return new Range(components[0], components[1]);
  }

  public Range(String s0, String s1) {
    super(Range.NAME);
    m_Start = s0;
    m_Stop = s1;
  }

  public String getStart() {
    return m_Start;
  }

  public String getStop() {
    return m_Stop;
  }

  @Override
  public String getRenderableName() {
    // Start 1 and stop 10 render as the name "Range(1..10)" and the value "1..10".
    return "Range(" + m_Start + ".." + m_Stop + ")";
  }

  @Override
  public String getRenderableValue() {
    return m_Start + ".." + m_Stop;
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    e.setAttribute("start", m_Start);
    e.setAttribute("stop", m_Stop);
    return e;
  }

  @Override
  public String getMemento() {
    return super.getMemento() + m_Start + '|' + m_Stop;
  }

  private final String m_Start;
  private final String m_Stop;
}
