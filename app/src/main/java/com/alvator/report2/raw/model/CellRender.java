/*
 * Rendering settings for a cell: foreground and background colors, which default to black and
 * white, an icon name held apart from a resolved Icon, and "when" and "test" strings. copyAttrs
 * writes these settings to an element. shallowCopy and deepCopy both copy the five settings, but
 * not the Icon or the loaded flag.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;
import com.alvator.ui.StandardColor;

import java.awt.Color;

import javax.swing.Icon;

public class CellRender implements IBean
{
  protected static void logError(String msg)
  {
    m_Log.error(msg);
  }

  protected static void logError(String msg, Throwable t)
  {
    m_Log.error(msg, t);
  }

  protected static void logInfo(String msg)
  {
    m_Log.info(msg);
  }

  public static boolean isHidden(String name)
  {
    return false;
  }

  public CellRender()
  {
  }

  public String getTagName()
  {
    return "cell-render";
  }

  public void loaded()
  {
    // Only sets the flag; no other shown code reads it.
    m_IsLoaded = true;
  }

  public void dispose()
  {
  }

  public void copyAttrs(Element e)
  {
    // The colors are always written as names; icon, when and test are written only when they are
    // non-null.
    e.setAttribute("foreground", StandardColor.getColorName(m_Foreground));
    e.setAttribute("background", StandardColor.getColorName(m_Background));
    if (m_IconName != null) {
      e.setAttribute("icon", m_IconName);
    }
    if (m_When != null) {
      e.setAttribute("when", m_When);
    }
    if (m_Test != null) {
      e.setAttribute("test", m_Test);
    }
  }

  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    // getClass().newInstance() makes a copy of the runtime subclass, which therefore needs an
    // accessible no-argument constructor.
    CellRender e = (CellRender)getClass().newInstance();
    e.m_Foreground = m_Foreground;
    e.m_Background = m_Background;
    e.m_IconName = m_IconName;
    e.m_When = m_When;
    e.m_Test = m_Test;
    return e;
  }

  public Icon getIcon()
  {
    return m_Icon;
  }

  public void setIcon(Icon icon)
  {
    m_Icon = icon;
  }

  public Color getForeground()
  {
    return m_Foreground;
  }

  public void setForeground(Color v)
  {
    m_Foreground = v;
  }

  public Color getBackground()
  {
    return m_Background;
  }

  public void setBackground(Color v)
  {
    m_Background = v;
  }

  public String getIconName()
  {
    return m_IconName;
  }

  public void setIconName(String v)
  {
    m_IconName = v;
    // Clears the cached Icon so it cannot stay paired with a different name.
    m_Icon = null;
  }

  public String getWhen()
  {
    return m_When;
  }

  public void setWhen(String v)
  {
    m_When = v;
  }

  public String getTest()
  {
    return m_Test;
  }

  public void setTest(String v)
  {
    m_Test = v;
  }

  public CellRender deepCopy()
  {
    // Unlike shallowCopy, this always builds a plain CellRender, even when called on a subclass.
    CellRender e = new CellRender();
    copyInto(e);
    return e;
  }

  protected void copyInto(CellRender target)
  {
    target.m_Foreground = m_Foreground;
    target.m_Background = m_Background;
    target.m_IconName = m_IconName;
    target.m_When = m_When;
    target.m_Test = m_Test;
  }

  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CellRender.class);

  protected Color m_Foreground = Color.BLACK;

  protected Color m_Background = Color.WHITE;

  protected String m_IconName;

  protected String m_When;

  protected String m_Test;

  protected boolean m_IsLoaded;

  /**
   * Not written by copyAttrs and not copied, so a copy starts without an Icon.
   */
  private Icon m_Icon;

}
