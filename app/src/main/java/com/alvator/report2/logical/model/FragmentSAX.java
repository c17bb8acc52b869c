/*
 * Builds a Fragment bean from SAX events. The constructor creates it and registers it with the
 * LogicalElementHolder handler. That handler then deals with attributes and nested content, since
 * Fragment adds none of its own.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class FragmentSAX extends LogicalElementHolderSAX {

  protected Fragment m_Fragment;
  private String m_Tag;
  public FragmentSAX() {
	this("fragment");
  }

  public FragmentSAX(String tag) {
    super();
    m_Tag = tag;
    setFragment(new Fragment());
  }

  public String getTag() {
    return m_Tag;
  }

  protected void setFragment(Fragment fragment) {
    m_Fragment = fragment;
    setLogicalElementHolder(fragment);
  }

  public Object getObject() { return m_Fragment; }

  /**
   * The first start event named by m_Tag, before attributes are initialized, supplies this
   * element's attributes. Other events, such as nested elements, go to the superclass.
   */
  protected void doStart(String probeName,Attributes probeAtts) {
	if(!m_AttributesInitialized && probeName.equals(m_Tag))
    	initAttributes(probeAtts);
    else
    	super.doStart(probeName,probeAtts);
  }

  protected void initAttributes(Attributes atts)
  {
	super.initAttributes(atts);
  }

  protected void doEnd(String processName) {
    super.doEnd(processName);
  }

}
