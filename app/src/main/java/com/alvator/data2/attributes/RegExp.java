/*
 * Carries an expression string as a data attribute. It is read from an XML element's text or a
 * string, and written back as whitespace-preserved element text or after the base memento.
 */
package com.alvator.data2.attributes;

import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

public class RegExp extends DataAttribute {

  public static final String NAME = "RegExp";

  public static DataAttribute newRegExp(Element e) {
    return new RegExp(e.getText());
  }

  public static DataAttribute newRegExp(String m) {
    return new RegExp(m);
  }

  /**
   * The text is stored as given; it is not compiled or checked here.
   */
  public RegExp(String format) {
    super(RegExp.NAME);
    m_RegExp = format;
  }

  public String getExpression() {
    return m_RegExp;
  }

  @Override
  public String getRenderableName() {
    // The name embeds the expression, e.g. "RegExp([0-9]+)", while the value is the bare text.
    return "RegExp(" + m_RegExp + ")";
  }

  @Override
  public String getRenderableValue() {
    return m_RegExp;
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    e.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
    e.addContent(m_RegExp);
    return e;
  }

  @Override
  public String getMemento() {
    return super.getMemento() + m_RegExp;
  }

  private final String m_RegExp;
}
