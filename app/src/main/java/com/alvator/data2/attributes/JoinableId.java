/*
 * Holds an identifier string as a data attribute. It is taken from an XML element's text or a
 * string, and written back as element text or after the base memento.
 */
package com.alvator.data2.attributes;

import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;

public class JoinableId extends DataAttribute {

  public static final String NAME = "JoinableId";

  public static DataAttribute newJoinable(Element element) {
    return new JoinableId(element.getText());
  }

  public static DataAttribute newJoinable(String oid) {
    return new JoinableId(oid);
  }

  public JoinableId(String id) {
    super(JoinableId.NAME);
    // Surrounding whitespace is trimmed here, so element text "  abc \n" is stored, written and
    // rendered as "abc".
    m_JoinableId = id.trim();
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    e.addContent(m_JoinableId);
    return e;
  }

  @Override
  public String getMemento() {
    return super.getMemento() + m_JoinableId;
  }

  public String getJoinableId() {
    return m_JoinableId;
  }

  @Override
  public String getRenderableName() {
    return "JoinableId";
  }

  @Override
  public String getRenderableValue() {
    return m_JoinableId;
  }

  private final String m_JoinableId;
}
