/*
 * Holds a principals string as a row-security data attribute. It is read from an XML element's
 * text or a plain string, and written back as whitespace-preserved element text, as a memento
 * suffix, or flattened onto one line for display.
 */
package com.alvator.data2.attributes;

import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

public class RowSecurity extends DataAttribute {

  public static final String NAME = "RowSecurity";

  public static DataAttribute newRowSecurity(Element e) {
    return new RowSecurity(e.getText());
  }

  public static DataAttribute newRowSecurity(String m) {
    return new RowSecurity(m);
  }

  public RowSecurity(String principals) {
    super(RowSecurity.NAME);
    m_Principals = principals;
  }

  @Override
  public String getRenderableValue() {
    // Each newline and each tab becomes one space, so "a\tb\nc" renders as "a b c".
    String text = m_Principals;
    text = text.replace("\n", " ");
    text = text.replace("\t", " ");
    return text;
  }

  public String getPrincipals() {
    return m_Principals;
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    e.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
    e.addContent(m_Principals);
    return e;
  }

  @Override
  public String getMemento() {
    return super.getMemento() + m_Principals;
  }

  private final String m_Principals;
}
