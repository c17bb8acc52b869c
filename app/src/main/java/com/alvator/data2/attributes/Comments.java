/*
 * Wraps a free-text comment as a data attribute. It is read from an XML element's text or a
 * string, and written back unchanged as element text or appended to the base memento.
 */
package com.alvator.data2.attributes;

import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

public class Comments extends DataAttribute {

  public static final String NAME = "Comments";

  public static DataAttribute newComments(Element e) {
    return new Comments(e.getText());
  }

  public static DataAttribute newComments(String m) {
    return new Comments(m);
  }

  public Comments(String comment) {
    super(Comments.NAME);
    m_Comments = comment;
  }

  @Override
  public String getRenderableValue() {
    return m_Comments;
  }

  public String getComments() {
    return m_Comments;
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    // xml:space="preserve" asks XML processors to keep the comment's whitespace, including line
    // breaks, as written.
    e.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
    e.addContent(m_Comments);
    return e;
  }

  @Override
  public String getMemento() {
    return super.getMemento() + m_Comments;
  }

  private final String m_Comments;
}
