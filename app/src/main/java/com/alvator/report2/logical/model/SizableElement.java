/*
 * Base model element that carries a height, a keep-together flag and an optional split value, and
 * passes them along in each copy form. copyAttrs writes them to an Element, shallowCopy sets them
 * on the copy made by the superclass, and copyInto fills them into a target supplied by a
 * subclass's deepCopy.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public abstract class SizableElement extends LogicalModelElement implements
  IBean

{
  protected int m_Height;

  protected boolean m_KeepTogether;

  protected String m_Split;

  public SizableElement ()

  {
  }

  public static boolean isHidden (String property)

  {
    return (false);
  }

  public String getTagName()

  {
    return ("element");
  }

  public void loaded()

  {
    super.loaded ();
  }

  public void dispose()

  {
  }

  public void copyAttrs (Element result)

  {
    // Height and Keep_Together are always written, the flag as Yes or No; Split is left out when
    // null, and the superclass attributes follow.
    result.setAttribute ("Height", Integer.toString (m_Height));
    result.setAttribute ("Keep_Together", m_KeepTogether ? "Yes" : "No");
    if (m_Split != null)
    {
      result.setAttribute ("Split", m_Split);
    }
    super.copyAttrs (result);
  }

  public Object shallowCopy()
    throws InstantiationException,
  IllegalAccessException

  {
    SizableElement result = (SizableElement) super.shallowCopy ();
    result.m_Height = m_Height;
    result.m_KeepTogether = m_KeepTogether;
    result.m_Split = m_Split;
    return (result);
  }

  public int getHeight ()

  {
    return (m_Height);
  }

  public void setHeight (int height)

  {
    m_Height = height;
  }

  public boolean isKeepTogether ()

  {
    return (m_KeepTogether);
  }

  public void setKeepTogether (boolean value)

  {
    m_KeepTogether = value;
  }

  public String getSplit ()

  {
    return (m_Split);
  }

  public void setSplit (String value)

  {
    m_Split = value;
  }

  /**
   * Each concrete subclass builds its own copy, and copyInto is the helper that fills it.
   */
  public abstract SizableElement deepCopy ();

  protected void copyInto (SizableElement into)

  {
    super.copyInto (into);
    into.m_Height = m_Height;
    into.m_KeepTogether = m_KeepTogether;
    into.m_Split = m_Split;
  }
}
