/*
 * Records a sequence number and an optional constraint name as a data attribute. It is read from
 * sequence and constraint-name XML attributes or from a two-part '|'-separated memento, and
 * written back in the same two layouts. The sequence defaults to 0 and the name to null.
 */
package com.alvator.data2.attributes;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;

public class PrimaryKey extends DataAttribute {

  public static final String NAME = "PrimaryKey";

  public static DataAttribute newPrimaryKey(Element e) {
    int sequence = 0;
    String k = null;
    // The constraint name is read only after the sequence parses, so a missing or non-numeric
    // sequence leaves the sequence at 0 and the name null.
    try {
      sequence = Integer.parseInt(e.getAttributeValue("sequence"));
      k = e.getAttributeValue("constraint-name");
    } catch (Throwable th) {
      /* NOTHING */
    }
    return new PrimaryKey(sequence, k);
  }

  public static DataAttribute newPrimaryKey(String m) {
    int sequence = 0;
    String[] components = StringUtil.arrayOfSubstrings(m, '|');
    if (components.length != 2)
      return null;
    try {
      sequence = Integer.parseInt(components[0]);
    } catch (Throwable th) {
      /* NOTHING */
    }
    // A sequence that fails to parse stays 0 but the name is still kept; "null" maps back to null
    // because getMemento writes a missing name that way, as in "2|null".
    String k = components[1];
    if ("null".equalsIgnoreCase(k))
      k = null;
    return new PrimaryKey(sequence, k);
  }

  public PrimaryKey() {
    this(0, null);
  }

  public PrimaryKey(int sequence) {
    this(sequence, null);
  }

  public PrimaryKey(int sequence, String k) {
    super(PrimaryKey.NAME);
    m_Sequence = sequence;
    m_ConstraintName = k;
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    e.setAttribute("sequence", String.valueOf(m_Sequence));
    if (m_ConstraintName != null)
      e.setAttribute("constraint-name", String.valueOf(m_ConstraintName));
    return e;
  }

  @Override
  public String getMemento() {
    return super.getMemento() + m_Sequence + '|' + m_ConstraintName;
  }

  @Override
  public String getRenderableName() {
    return super.getRenderableName() + '(' + m_Sequence + ')';
  }

  @Override
  public String getRenderableValue() {
    return String.valueOf(m_Sequence);
  }

  public int getSequence() {
    return m_Sequence;
  }

  public String getConstraintName() {
    return m_ConstraintName;
  }

  private final int m_Sequence;
  private final String m_ConstraintName;
}
