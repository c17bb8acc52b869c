/*
 * A SAX delegate that builds a CellRender from the attributes of the first start tag matching its
 * tag name. Other tags, and that tag once attributes are initialized, go to BasicSAXDelegate.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;
import com.alvator.ui.StandardColor;

import org.xml.sax.Attributes;

public class CellRenderSAX extends BasicSAXDelegate
{
  public CellRenderSAX()
  {
    this("cell-render");
  }

  public CellRenderSAX(String tag)
  {
    m_Tag = tag;
    setCellRender(new CellRender());
  }

  public String getTag()
  {
    return m_Tag;
  }

  protected void setCellRender(CellRender e)
  {
    m_CellRender = e;
  }

  public Object getObject()
  {
    return m_CellRender;
  }

  @Override
  protected void doStart(String name, Attributes a)
  {
    // Attributes are read only while m_AttributesInitialized is false and the tag matches.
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
    // A missing color attribute keeps the black or white default. Icon, when and test are always
    // assigned, so a missing attribute sets them to null.
    value = a.getValue("foreground");
    if (value != null) {
      m_CellRender.setForeground(StandardColor.lookup(value));
    }
    value = a.getValue("background");
    if (value != null) {
      m_CellRender.setBackground(StandardColor.lookup(value));
    }
    m_CellRender.setIconName(a.getValue("icon"));
    m_CellRender.setWhen(a.getValue("when"));
    m_CellRender.setTest(a.getValue("test"));
    super.initAttributes(a);
  }

  @Override
  protected void doEnd(String name)
  {
    super.doEnd(name);
  }

  private String m_Tag;

  protected CellRender m_CellRender;

}
