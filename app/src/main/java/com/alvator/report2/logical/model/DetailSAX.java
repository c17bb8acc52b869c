/*
 * Builds a Detail bean from SAX parse events. The constructor creates the Detail and hands it to
 * the BodyPart handler. The first start event whose name matches the configured tag reads the
 * Detail's table-of-contents attributes, and all other events go to the BodyPart handler.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class DetailSAX extends BodyPartSAX {

  protected Detail m_Detail;
  private String m_Tag;
  public DetailSAX() {
	this("detail");
  }

  public DetailSAX(String tag) {
    super();
    m_Tag = tag;
    setDetail(new Detail());
  }

  public String getTag() {
    return m_Tag;
  }

  protected void setDetail(Detail detail) {
    m_Detail = detail;
    setBodyPart(detail);
  }

  public Object getObject() { return m_Detail; }

  /**
   * While m_AttributesInitialized is false, a start event named by m_Tag is treated as this
   * element's own and its attributes are read; every other event, including nested elements, goes
   * to the superclass.
   */
  protected void doStart(String probeName,Attributes probeAtts) {
	if(!m_AttributesInitialized && probeName.equals(m_Tag))
    	initAttributes(probeAtts);
    else
    	super.doStart(probeName,probeAtts);
  }

  protected void initAttributes(Attributes atts)
  {
	String Table_of_Contents=atts.getValue("Table_of_Contents");
	// An absent attribute leaves the flag unchanged; any value other than exactly "Yes" sets it to
	// false.
	if (Table_of_Contents!=null) m_Detail.setTableOfContents("Yes".equals(Table_of_Contents));
	m_Detail.setTOCTitle(atts.getValue("TOC_Title"));
    String str;
    str=atts.getValue("TOC_Level");
    if (str!=null) {
      // For example, "3" gives 3, and "2pt" fails the plain parse, loses its suffix and gives 20 *
      // 2 = 40. "abc" logs an error and still stores 0, because this default is kept.
      int TOC_Level=0;
      try {
        TOC_Level = Integer.parseInt(str);
      } catch (NumberFormatException ne) {
        if (str.endsWith("pt"))
        try {
          TOC_Level = 20 * Integer.parseInt(str.substring(0,str.length()-2).trim());
        } catch (NumberFormatException ne2) {
          m_Log.error("Can't process TOCLevel : " + atts.getValue("TOC_Level"));
        }
        else
          m_Log.error("Can't process TOCLevel : " + atts.getValue("TOC_Level"));
      }
      m_Detail.setTOCLevel(TOC_Level);
    }
	super.initAttributes(atts);
  }

  protected void doEnd(String processName) {
    super.doEnd(processName);
  }

}
