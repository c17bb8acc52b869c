/*
 * Models a logical element with no content. It reports zero child elements, an empty list and an
 * iterator over that list, and leaves attribute copying, loading and copying to LogicalElement.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Empty extends LogicalElement implements IBean
{

  public static boolean isHidden(String attrName)
  {
    return false;
  }

  public String getTagName() {
    return "empty";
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
    // Throws ClassCastException if the superclass copy is not an Empty.
    return (Empty) super.shallowCopy();
  }

  public int getLogicalElementCount() {
	return 0;
  }

  public List getLogicalElementList() {
	// Returns the shared immutable empty list from Collections, so callers cannot add elements to
	// it.
	return Collections.EMPTY_LIST;
  }

  public Iterator getLogicalElementIterator() {
	return getLogicalElementList().iterator();
  }




  /**
  * Deep copy
  */
  public Empty deepCopy()
  {
    // Empty has no fields of its own, so copyInto leaves all the copying to LogicalElement.
    Empty res = new Empty();
    copyInto(res);
    return res;
  }
  /**
  * Deep copy internal impl
  */
  protected void copyInto(Empty res)
  {
    super.copyInto(res);

  }


}
