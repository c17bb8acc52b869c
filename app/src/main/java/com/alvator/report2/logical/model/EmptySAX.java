/*
 * Builds an Empty bean from SAX events. The constructor creates the bean and registers it with the
 * LogicalElement handler. The first start event matching the tag passes its attributes straight
 * up, since Empty has none of its own.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class EmptySAX extends LogicalElementSAX {

  protected Empty m_Empty;
  private String m_Tag;
  public EmptySAX() {
	this("empty");
  }

  public EmptySAX(String tag) {
    super();
    m_Tag = tag;
    setEmpty(new Empty());
  }

  public String getTag() {
    return m_Tag;
  }

  protected void setEmpty(Empty empty) {
    m_Empty = empty;
    setLogicalElement(empty);
  }

  public Object getObject() { return m_Empty; }

  /**
   * Only a start event named by m_Tag, before attributes are initialized, is taken as this
   * element's own; all others go to the superclass.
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
