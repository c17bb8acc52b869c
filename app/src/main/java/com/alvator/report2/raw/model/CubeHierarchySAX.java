/*
 * Builds a CubeHierarchy from SAX events. The first start of its own tag sets the name. Each
 * nested cube-level start hands parsing to a new CubeLevelSAX, and that level's end appends the
 * parsed CubeLevel to the hierarchy.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class CubeHierarchySAX
  extends BasicSAXDelegate
{
  private String m_Tag;
  public CubeHierarchySAX()
  {
    this("cube-hierarchy");
  }

  public CubeHierarchySAX(String tag)
  {
    m_Tag = tag;
    setCubeHierarchy(new CubeHierarchy());
  }

  public String getTag()
  {
    return m_Tag;
  }

  protected CubeHierarchy m_CubeHierarchy;
  protected void setCubeHierarchy(CubeHierarchy object)
  {
    m_CubeHierarchy = object;
  }

  public Object getObject()
  {
    return m_CubeHierarchy;
  }

  protected void doStart(String name, Attributes attributes)
  {
    if (!m_AttributesInitialized && name.equals(m_Tag))
    {
       initAttributes(attributes);
    } else if (name.equals("cube-level"))
    {
      m_Delegate = new CubeLevelSAX("cube-level");
    } else
    {
      super.doStart(name, attributes);
    }
  }

  protected void initAttributes(Attributes attributes)
  {
    String tmpValue;
    {
      String property = "name";
      // A missing name attribute makes getValue return null, which clears the name.
      tmpValue = attributes.getValue(property);
      m_CubeHierarchy.setName(tmpValue);
    }
    super.initAttributes(attributes);
  }

  protected void doEnd(String name)
  {
    if (name.equals("cube-level"))
    {
      // Relies on m_Delegate still being the CubeLevelSAX set at the matching start, so levels are
      // added in document order.
      CubeLevel localCubeLevel = (CubeLevel) m_Delegate.getObject();
      m_CubeHierarchy.addLevel(localCubeLevel);
    } else
    {
      super.doEnd(name);
    }
  }
}
