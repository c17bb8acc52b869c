/*
 * Stores a nullability flag as a data attribute. It is read from a nullable XML attribute or a
 * memento string, and written back in both forms as "yes" or "no".
 */
package com.alvator.data2.attributes;

import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;

public class Nullable extends DataAttribute {

  public static final String NAME = "Nullable";

  public static DataAttribute newNullable(Element e) {
    // Only the exact, case-sensitive text "yes" means true; "no", "YES" and a missing attribute
    // all give false.
    boolean nullable = "yes".equals(e.getAttributeValue("nullable"));
    return new Nullable(nullable);
  }

  public static DataAttribute newNullable(String m) {
    boolean nullable = "yes".equals(m);
    return new Nullable(nullable);
  }

  public Nullable(boolean isNullable) {
    super(Nullable.NAME);
    m_IsNullable = isNullable;
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    e.setAttribute("nullable", m_IsNullable ? "yes" : "no");
    return e;
  }

  @Override
  public String getMemento() {
    return super.getMemento() + (m_IsNullable ? "yes" : "no");
  }

  public boolean isNullable() {
    return m_IsNullable;
  }

  @Override
  public String getRenderableName() {
    // The name and the value are the same word, Nullable or NotNull, chosen by the flag.
    return m_IsNullable ? "Nullable" : "NotNull";
  }

  @Override
  public String getRenderableValue() {
    return m_IsNullable ? "Nullable" : "NotNull";
  }

  private final boolean m_IsNullable;
}
