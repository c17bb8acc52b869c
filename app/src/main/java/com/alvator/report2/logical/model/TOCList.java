package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * An TOCList object within a report is the placeholder in the body where the ToC (Table Of Contents) List is to be inserted.
 */
public class TOCList extends BodyPart implements IBean

{
  public TOCList ()

  {
  }

  public static boolean isHidden (String property)

  {
    return (false);
  }

  public String getTagName()

  {
    return ("toc-list");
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
    super.copyAttrs (result);
  }

  public Object shallowCopy()
    throws InstantiationException,
  IllegalAccessException

  {
    // Nothing to add here, but a new field needs copying in shallowCopy and copyInto.
    TOCList result = (TOCList) super.shallowCopy ();
    return (result);
  }

  public TOCList deepCopy ()

  {
    // A new empty instance is filled by copyInto, not by cloning.
    TOCList result = new TOCList ();
    copyInto (result);
    return (result);
  }

  protected void copyInto (TOCList into)

  {
    super.copyInto (into);
  }
}
