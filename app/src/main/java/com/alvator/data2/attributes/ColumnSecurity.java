/*
 * Holds a principals string as a column-security data attribute. It is read from an XML element's
 * text or a plain string, and written back as whitespace-preserved element text, as a suffix to
 * the base memento, or flattened onto one line for display.
 */
package com.alvator.data2.attributes;

import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

public class ColumnSecurity extends DataAttribute {

  public static final String NAME = "ColumnSecurity";

  public static DataAttribute newColumnSecurity(Element e) {
    return new ColumnSecurity(e.getText());
  }

  public static DataAttribute newColumnSecurity(String m) {
    return new ColumnSecurity(m);
  }

  public ColumnSecurity(String principals) {
    super(ColumnSecurity.NAME);
    m_Principals = principals;
  }

  @Override
  public String getRenderableValue() {
    // Newlines and tabs each become one space so the text fits on one line; "admin\n\tusers"
    // renders as "admin  users".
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
