/*
 * A SAX delegate that builds a Cell: it reads the weight attribute itself and passes the rest of
 * the parsing to RectHolderSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class CellSAX extends RectHolderSAX
{
  public CellSAX()
  {
    this("cell");
  }

  public CellSAX(String tag)
  {
    m_Tag = tag;
    setCell(new Cell());
  }

  public String getTag()
  {
    return m_Tag;
  }

  protected void setCell(Cell o)
  {
    m_Cell = o;
    // Registers the same cell with RectHolderSAX, so both delegates fill one object.
    setRectHolder(o);
  }

  public Object getObject()
  {
    return m_Cell;
  }

  @Override
  protected void doStart(String name, Attributes a)
  {
    if (m_AttributesInitialized == false && name.equals(m_Tag)) {
      initAttributes(a);
    } else {
      super.doStart(name, a);
    }
  }

  @Override
  protected void initAttributes(Attributes a)
  {
    String value;
    value = a.getValue("weight");
    if (value != null) {
      // "3" gives weight 3 and "-2" is clamped to 0. A non-numeric value makes Integer.valueOf
      // throw NumberFormatException.
      m_Cell.setWeight(Integer.valueOf(value));
    }
    super.initAttributes(a);
  }

  @Override
  protected void doEnd(String name)
  {
    super.doEnd(name);
  }

  protected Cell m_Cell;

  private String m_Tag;

}
