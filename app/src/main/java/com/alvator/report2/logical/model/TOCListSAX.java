/*
 * SAX handler that builds a TOCList. The toc-list element has no attributes of its own, so its
 * start tag only passes the attributes on to the superclass.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class TOCListSAX extends BodyPartSAX

{
  protected TOCList m_TOCList;

  private String m_Tag;

  public TOCListSAX ()

  {
    this ("toc-list");
  }

  public TOCListSAX (String tag)

  {
    m_Tag = tag;
    setTOCList (new TOCList ());
  }

  public String getTag ()

  {
    return (m_Tag);
  }

  protected void setTOCList (TOCList obj)

  {
    m_TOCList = obj;
    setBodyPart (m_TOCList);
  }

  public Object getObject ()

  {
    return (m_TOCList);
  }

  protected void doStart (String local, Attributes attributes)

  {
    // While attributes are not yet initialized, a start tag with the configured name initializes
    // them; any other start tag goes to the superclass.
    if ( (!m_AttributesInitialized) && (local.equals (m_Tag)))
    {
      initAttributes (attributes);
    }
    else
    {
      super.doStart (local, attributes);
    }
  }

  protected void initAttributes (Attributes attributes)

  {
    // nothing to initialize
    super.initAttributes (attributes);
  }

  protected void doEnd (String local)

  {
    super.doEnd (local);
  }
}
