/*
 * Fills a CubeLevel from the attributes of its own start tag. Any other tag goes to
 * BasicSAXDelegate, because this class handles no nested tags of its own.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class CubeLevelSAX
  extends BasicSAXDelegate
{
  private String m_Tag;
  public CubeLevelSAX()
  {
    this("cube-level");
  }

  public CubeLevelSAX(String tag)
  {
    m_Tag = tag;
    setCubeLevel(new CubeLevel());
  }

  public String getTag()
  {
    return m_Tag;
  }

  protected CubeLevel m_CubeLevel;
  protected void setCubeLevel(CubeLevel object)
  {
    m_CubeLevel = object;
  }

  public Object getObject()
  {
    return m_CubeLevel;
  }

  protected void doStart(String name, Attributes attributes)
  {
    if (!m_AttributesInitialized && name.equals(m_Tag))
    {
       initAttributes(attributes);
    } else
    {
      super.doStart(name, attributes);
    }
  }

  /**
   * Each string attribute is copied as is, so a missing sort or group-on sets null and replaces
   * the constructor's Ascending and Each Value defaults.
   */
  protected void initAttributes(Attributes attributes)
  {
    String tmpValue;
    {
      String property = "name";
      tmpValue = attributes.getValue(property);
      m_CubeLevel.setName(tmpValue);
    }
    {
      String property = "sort";
      tmpValue = attributes.getValue(property);
      m_CubeLevel.setSort(tmpValue);
    }
    {
      String property = "group-on";
      tmpValue = attributes.getValue(property);
      m_CubeLevel.setGroupOn(tmpValue);
    }
    {
      String property = "group-data";
      tmpValue = attributes.getValue(property);
      m_CubeLevel.setGroupData(tmpValue);
    }
    {
      String property = "derived-field";
      tmpValue = attributes.getValue(property);
      m_CubeLevel.setDerivedField(tmpValue);
    }
    {
      String property = "hide-totals";
      tmpValue = attributes.getValue(property);
      // hide-totals changes only when the attribute is present. Exactly Yes gives true, and any
      // other text, such as yes or true, gives false. When the attribute is missing the current
      // value stays, which is false for a new level.
      if (tmpValue != null)
      {
        boolean tmpBoolValue;
        tmpBoolValue = "Yes".equals(tmpValue);
        m_CubeLevel.setHideTotals(tmpBoolValue);
      }
    }
    {
      String property = "total-title";
      tmpValue = attributes.getValue(property);
      m_CubeLevel.setTotalTitle(tmpValue);
    }
    super.initAttributes(attributes);
  }

  protected void doEnd(String name)
  {
    super.doEnd(name);
  }
}
