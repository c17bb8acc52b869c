/*
 * Records a table, a column, a sequence number, an optional constraint name and JDBC update and
 * delete rules as a data attribute. It is built from an XML element's attributes, from a six-part
 * '|'-separated memento, or directly. When not given, both rules default to
 * DatabaseMetaData.importedKeyNoAction. getElement and getMemento write the same fields back out
 * in those two layouts.
 */
package com.alvator.data2.attributes;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;

import java.sql.DatabaseMetaData;

public class ForeignKey extends DataAttribute {

  public static final String NAME = "ForeignKey";

  public static DataAttribute newForeignKey(Element e) {
    int sequence = 0;
    int updateRule = DatabaseMetaData.importedKeyNoAction;
    int deleteRule = DatabaseMetaData.importedKeyNoAction;
    String table = e.getAttributeValue("table");
    String column = e.getAttributeValue("column");
    String constraintName = e.getAttributeValue("constraint-name");
    // All three numbers share one try block, so parsing stops at the first missing or non-numeric
    // attribute. That value and every later one keep their defaults of 0 and importedKeyNoAction.
    try {
      sequence = Integer.parseInt(e.getAttributeValue("sequence"));
      updateRule = Integer.parseInt(e.getAttributeValue("update-rule"));
      deleteRule = Integer.parseInt(e.getAttributeValue("delete-rule"));
    } catch (Throwable th) {
      /* NOTHING */
    }
    return new ForeignKey(table, column, sequence, constraintName, updateRule,
        deleteRule);
  }

  public static DataAttribute newForeignKey(String m) {
    String table;
    String column;
    int sequence;
    int updateRule;
    int deleteRule;
    String constraintName;

    String[] components = StringUtil.arrayOfSubstrings(m, '|');
    // Any part count other than exactly six yields null instead of an attribute.
    if (components.length != 6)
      return null;
    table = components[0];
    column = components[1];
    sequence = 0;
    updateRule = DatabaseMetaData.importedKeyNoAction;
    deleteRule = DatabaseMetaData.importedKeyNoAction;
    // As in the element form, a failed parse leaves that value and all later ones at their
    // defaults; "t|c|x|fk|1|2" leaves sequence 0 and both rules at importedKeyNoAction.
    try {
      sequence = Integer.parseInt(components[2]);
      updateRule = Integer.parseInt(components[4]);
      deleteRule = Integer.parseInt(components[5]);
    } catch (Throwable th) {
      /* NOTHING */
    }
    constraintName = components[3];
    // getMemento writes a null constraint name as the text "null" through string concatenation, so
    // this check turns it back into null.
    if ("null".equalsIgnoreCase(constraintName))
      constraintName = null;
    
    return new ForeignKey(table, column, sequence, constraintName, updateRule,
        deleteRule);
  }

  public ForeignKey(String t, String c, int s) {
    this(t, c, s, null,
        DatabaseMetaData.importedKeyNoAction,
        DatabaseMetaData.importedKeyNoAction);
  }

  public ForeignKey(String t, String c, int s, String cn) {
    this(t, c, s, cn,
        DatabaseMetaData.importedKeyNoAction,
        DatabaseMetaData.importedKeyNoAction);
  }

  public ForeignKey(String t, String c, int s, String cn, int ur, int dr) {
    super(ForeignKey.NAME);
    m_Table = t;
    m_Column = c;
    m_Sequence = s;
    m_ConstraintName = cn;
    m_UpdateRule = ur;
    m_DeleteRule = dr;
  }

  public String getTable() {
    return m_Table;
  }

  public String getColumn() {
    return m_Column;
  }

  public int getSequence() {
    return m_Sequence;
  }

  public String getConstraintName() {
    return m_ConstraintName;
  }

  public int getUpdateRule() {
    return m_UpdateRule;
  }

  public int getDeleteRule() {
    return m_DeleteRule;
  }

  @Override
  public Element getElement() {
    Element e = super.getElement();
    e.setAttribute("table", m_Table);
    e.setAttribute("column", m_Column);
    e.setAttribute("sequence", String.valueOf(m_Sequence));
    // The constraint-name attribute is omitted when there is no name, and the element factory then
    // reads it back as null.
    if (m_ConstraintName != null)
      e.setAttribute("constraint-name", String.valueOf(m_ConstraintName));
    e.setAttribute("update-rule", String.valueOf(m_UpdateRule));
    e.setAttribute("delete-rule", String.valueOf(m_DeleteRule));
    return e;
  }

  @Override
  public String getMemento() {
    // Table orders, column id, sequence 1, no constraint name and both rules 3 append
    // "orders|id|1|null|3|3", the order newForeignKey(String) reads.
    return super.getMemento() +
        m_Table + '|' +
        m_Column + '|' +
        m_Sequence + '|' +
        m_ConstraintName + '|' +
        m_UpdateRule + '|' +
        m_DeleteRule;
  }

  @Override
  public String getRenderableName() {
    return super.getRenderableName() + '-' +
        m_Table + ':' +
        m_Column + '(' +
        m_Sequence + ')';
  }

  @Override
  public String getRenderableValue() {
    return m_Table + ':' +
        m_Column + '(' +
        m_Sequence + ')';
  }

  private final String m_Table;
  private final String m_Column;
  private final int m_Sequence;
  private final String m_ConstraintName;
  private final int m_UpdateRule;
  private final int m_DeleteRule;
}
