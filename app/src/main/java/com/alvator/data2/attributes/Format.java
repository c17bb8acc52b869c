/*
 * Carries a format string as a data attribute. It is read from an XML element's text or a string,
 * and written back as whitespace-preserved element text or after the base memento.
 */
package com.alvator.data2.attributes;

import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

public class Format extends DataAttribute {

  public static final String NAME = "Format";

  public static DataAttribute newFormat(Element e) {
    return new Format(e.getText());
  }

  public static DataAttribute newFormat(String m) {
    return new Format(m);
  }

  public Format(String format) {
    super(Format.NAME);
    m_Format = format;
  }

  public String getFormat() {
    return m_Format;
  }

  @Override
  public String getRenderableName() {
    // The name embeds the format, e.g. "Format(#,##0.00)", while the value is the bare format
    // string.
    return "Format(" + m_Format + ")";
  }

  @Override
  public String getRenderableValue() {
    return m_Format;
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    e.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
    e.addContent(m_Format);
    return e;
  }

  @Override
  public String getMemento() {
    return super.getMemento() + m_Format;
  }

  private final String m_Format;
}
