package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
* Container for other LogicalElements
*/
public class Fragment extends LogicalElementHolder implements IBean
{

  public static boolean isHidden(String attrName)
  {
    return false;
  }

  public String getTagName() {
    return "fragment";
  }
  /**
  * Load up internal structures, compute formulas...
  */
  public void loaded()
  {
    super.loaded();
  }

  public void dispose()
  {
    // To be overriden
  }


  public void copyAttrs(Element elem)
  {

    super.copyAttrs(elem);
  }

  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    return (Fragment) super.shallowCopy();
  }

  /**
  * Deep copy
  */
  public Fragment deepCopy()
  {
    // Always builds a plain Fragment; LogicalElementHolder.copyInto decides how deep the children
    // are copied.
    Fragment res = new Fragment();
    copyInto(res);
    return res;
  }
  /**
  * Deep copy internal impl
  */
  protected void copyInto(Fragment res)
  {
    super.copyInto(res);

  }


}
