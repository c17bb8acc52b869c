/*
 * Holds a hints string as a data attribute. It is read from an XML element's text or a string, and
 * written back unchanged, with whitespace preserved, as element text or after the base memento.
 */
package com.alvator.data2.attributes;

import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

public class RenderHints extends DataAttribute {

  public static final String NAME = "RenderHints";

  public static DataAttribute newRenderHints(Element element) {
    return new RenderHints(element.getText());
  }

  public static DataAttribute newRenderHints(String hints) {
    return new RenderHints(hints);
  }

  public RenderHints(String renderHints) {
    super(RenderHints.NAME);
    m_RenderHints = renderHints;
  }

  @Override
  public String getRenderableValue() {
    String text = m_RenderHints;

    // multi-line hints are not shown in a single-line rendering
    if (text.indexOf("\n") >= 0)
      return "";

    return text;
  }

  public String getRenderHints() {
    return m_RenderHints;
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    // xml:space="preserve" keeps line breaks in the stored hints, and getRenderHints returns them
    // intact even when the one-line value is empty.
    e.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
    e.addContent(m_RenderHints);
    return e;
  }

  @Override
  public String getMemento() {
    return super.getMemento() + m_RenderHints;
  }

  private final String m_RenderHints;
}
