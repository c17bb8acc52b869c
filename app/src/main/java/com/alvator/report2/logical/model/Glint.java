/*
 * Describes an image element that holds an optional ByteArray of data and an integer resolution.
 * Loading and disposal are passed on to the ByteArray when one is present, and dispose then drops
 * the reference. The resolution goes into XML attributes and shallow copies, while only deepCopy
 * duplicates the byte data.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
* An image section of the report.
*/
public class Glint extends LogicalElement implements IBean
{
  protected ByteArray m_ByteArray;
  protected int m_ImageResolution;

  public static boolean isHidden(String attrName)
  {
    return false;
  }

  public String getTagName() {
    return "glint";
  }
  /**
  * Load up internal structures, compute formulas...
  */
  public void loaded()
  {
    super.loaded();
    // The ByteArray is optional, so loading skips it when it is null.
    if( m_ByteArray != null) {
	    m_ByteArray.loaded();
    }
  }

  public void dispose()
  {
    if (m_ByteArray!=null) {
      if (m_ByteArray!=null) m_ByteArray.dispose();
      // Clearing the reference makes a later dispose or loaded call skip the ByteArray.
      m_ByteArray = null;
    }
  }


  public void copyAttrs(Element elem)
  {

    elem.setAttribute("Image_Resolution",Integer.toString(m_ImageResolution));
    super.copyAttrs(elem);
  }

  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    Glint copy = (Glint) super.shallowCopy();

    // Only the resolution is set on the copy here; this method does not set the byte data.
    copy.m_ImageResolution	=	this.m_ImageResolution;
    return copy;
  }

  public ByteArray getByteArray() {
    return m_ByteArray;
  }

  public void setByteArray(ByteArray byteArray) {
    m_ByteArray = byteArray;
  }

  public int getImageResolution()
  {
    return m_ImageResolution;
  }

  public void setImageResolution(int imageResolution)
  {
    m_ImageResolution = imageResolution ;
  }

  /**
  * Deep copy
  */
  public Glint deepCopy()
  {
    Glint res = new Glint();
    copyInto(res);
    return res;
  }
  /**
  * Deep copy internal impl
  */
  protected void copyInto(Glint res)
  {
    super.copyInto(res);

    res.m_ImageResolution	=	this.m_ImageResolution;
    // A null ByteArray stays null in the copy; otherwise the copy gets the result of the
    // ByteArray's own deepCopy instead of the same reference.
    if (m_ByteArray!=null) res.m_ByteArray	=	this.m_ByteArray.deepCopy();
  }

}
