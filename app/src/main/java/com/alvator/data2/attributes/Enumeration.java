/*
 * Describes a set of allowed choices as a data attribute, tagged with a type such as Nominal or
 * Ordinal. Factories build it from a choice list, from an XML element with a type attribute and
 * choice children, or from a memento string. getElement and getMemento write the same two layouts
 * back out, and both keep the choices in list order.
 */
package com.alvator.data2.attributes;

import com.alvator.arch.StringUtil;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Enumeration extends DataAttribute {

  public static final String NAME = "Enumeration";

  public static Enumeration newNominal(List<String> choices) {
    return new Enumeration(Enumeration.NAME, Enumeration.NOMINAL, choices);
  }

  public static Enumeration newOrdinal(List<String> choices) {
    return new Enumeration(Enumeration.NAME, Enumeration.ORDINAL, choices);
  }

  public static Enumeration newEnumeration(Element e) {
    Namespace namespace = e.getNamespace();
    String type = e.getAttributeValue("type");
    // Children are looked up in the element's own namespace, while getElement writes them in
    // NS_DATASOURCE, so reading back finds them when the element itself is in that namespace.
    List choiceList = e.getChildren("choice", namespace);
    List<String> choices = new ArrayList<String>();
    for (Element ec : (List<Element>) choiceList)
      choices.add(ec.getAttributeValue("value"));
    return new Enumeration(Enumeration.NAME, type, choices);
  }

  public static Enumeration newEnumeration(String m) {
    // The type ends at the first '.', so a type cannot contain a dot while choices can;
    // "Ordinal.low|mid|high" gives type "Ordinal" and choices split on '|'.
    int type = m.indexOf('.');
    String typeStr = m.substring(0, type);
    String choiceStr = m.substring(type + 1);
    List<String> choices = StringUtil.listOfSubstrings(choiceStr, '|');
    return new Enumeration(Enumeration.NAME, typeStr, choices);
  }

  public static final String NOMINAL = "Nominal";
  public static final String ORDINAL = "Ordinal";

  /**
   * The type is stored as given and is not checked against NOMINAL or ORDINAL; the given list
   * itself is kept, not a copy.
   */
  private Enumeration(String name, String type, List<String> choices) {
    super(name);
    m_Type = type;
    m_Choices = choices;
  }

  @Override
  public String getMemento() {
    StringBuilder sb = new StringBuilder();
    Iterator<String> i;
    sb.append(super.getMemento());
    sb.append(m_Type);
    sb.append('.');
    i = m_Choices.iterator();
    while (i.hasNext()) {
      sb.append(i.next());
      if (i.hasNext())
        sb.append('|');
    }
    return sb.toString();
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    e.setAttribute("type", m_Type);
    for (String c : m_Choices) {
      Element ec = new Element("choice", Data2Constants.NS_DATASOURCE);
      ec.setAttribute("value", c);
      e.addContent(ec);
    }
    return e;
  }

  public String getType() {
    return m_Type;
  }

  public List<String> getChoices() {
    return Collections.unmodifiableList(m_Choices);
  }

  @Override
  public String getRenderableName() {
    // Renders as the type plus bracketed, comma-joined choices, e.g. "Ordinal[low,mid,high]";
    // getRenderableValue returns the same text.
    StringBuilder sb = new StringBuilder();
    Iterator<String> i;
    sb.append(m_Type);
    sb.append('[');
    i = m_Choices.iterator();
    while (i.hasNext()) {
      sb.append(i.next());
      if (i.hasNext())
        sb.append(',');
    }
    sb.append(']');
    return sb.toString();
  }

  @Override
  public String getRenderableValue() {
    return this.getRenderableName();
  }

  protected final String m_Type;
  protected final List<String> m_Choices;
}
