/*
 * Holds a font's height, leading, ascent and descent as integers, plus a java.awt.FontMetrics used
 * for width queries. The integers are written as XML attributes and carried into copies. Widths
 * come from the AWT object scaled by 20, and copies share that object by reference.
 */
package com.alvator.report2.logical.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
* Defines FontMetrics properties.
*/

public class FontMetrics implements IBean {

  /**
   * One logger serves every instance, and the static log helpers write through it.
   */
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(FontMetrics.class);

  protected static void logError(String mesg) {
    m_Log.error(mesg);
  }

  protected static void logError(String mesg, Throwable t) {
    m_Log.error(mesg,t);
  }

  protected static void logInfo(String mesg) {
    m_Log.info(mesg);
  }


  public static boolean isHidden(String attrName)
  {
    return false;
  }

  public String getTagName() {
    return "fontmetrics";
  }
  /**
  * Marks this bean as loaded.
  */
  public void loaded()
  {
    m_IsLoaded = true;
  }

  public void dispose()
  {
    // To be overriden
  }


  public void copyAttrs(Element elem)
  {

    // Only the four integer metrics become attributes; the AWT metrics object is not written.
    elem.setAttribute("Height",Integer.toString(m_Height));
    elem.setAttribute("Leading",Integer.toString(m_Leading));
    elem.setAttribute("Ascent",Integer.toString(m_Ascent));
    elem.setAttribute("Descent",Integer.toString(m_Descent));

  }

  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    // Instantiates the runtime class through its no-argument constructor, so a subclass is copied
    // as its own type.
    FontMetrics copy = (FontMetrics) getClass().newInstance();

    copy.m_Height	=	this.m_Height;
    copy.m_Leading	=	this.m_Leading;
    copy.m_Ascent	=	this.m_Ascent;
    copy.m_Descent	=	this.m_Descent;
    copy.m_AWTFontMetrics=this.m_AWTFontMetrics;

    return copy;
  }

  public int stringWidth(String str) {
    // The AWT width is multiplied by 20, so a width of 12 becomes 240. Throws NullPointerException
    // if no AWT metrics have been set.
    return m_AWTFontMetrics.stringWidth(str)*20;
  }

  public int charWidth(char ch) {
    return m_AWTFontMetrics.charWidth(ch)*20;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("FontMetrics " + m_Height + "," + m_Leading + "," + m_Ascent + "," + m_Descent);
    return buffer.toString();
  }


  public int getHeight()
  {
    return m_Height;
  }

  public void setHeight(int height)
  {
    m_Height = height ;
  }
  public int getLeading()
  {
    return m_Leading;
  }

  public void setLeading(int leading)
  {
    m_Leading = leading ;
  }
  public int getAscent()
  {
    return m_Ascent;
  }

  public void setAscent(int ascent)
  {
    m_Ascent = ascent ;
  }
  public int getDescent()
  {
    return m_Descent;
  }

  public void setDescent(int descent)
  {
    m_Descent = descent ;
  }
  protected int m_Height;
  protected int m_Leading;
  protected int m_Ascent;
  protected int m_Descent;
  public java.awt.FontMetrics getAWTFontMetrics() {
    return m_AWTFontMetrics;
  }

  public void setAWTFontMetrics(java.awt.FontMetrics metrics) {
    m_AWTFontMetrics = metrics;
  }

  /**
   * Transient, so Java serialization does not keep it and it is null after deserialization until
   * setAWTFontMetrics is called again.
   */
  transient protected java.awt.FontMetrics m_AWTFontMetrics;
  protected boolean m_IsLoaded;

  /**
  * Deep copy
  */
  public FontMetrics deepCopy()
  {
    // Always creates a plain FontMetrics, unlike shallowCopy, which keeps the runtime class.
    FontMetrics res = new FontMetrics();
    copyInto(res);
    return res;
  }
  /**
  * Deep copy internal impl
  */
  protected void copyInto(FontMetrics res)
  {

    res.m_Height	=	this.m_Height;
    res.m_Leading	=	this.m_Leading;
    res.m_Ascent	=	this.m_Ascent;
    res.m_Descent	=	this.m_Descent;
    res.m_AWTFontMetrics	=	this.m_AWTFontMetrics;
  }


}
