package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
* A Detail section of the report.
*/
public class Detail extends BodyPart implements IBean,ITOCElement
{
  protected boolean m_TableOfContents;
  protected String m_TOCTitle;
  protected int m_TOCLevel;

  public static boolean isHidden(String attrName)
  {
    return false;
  }

  public String getTagName() {
    return "detail";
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

    // Written as "Yes" or "No"; DetailSAX reads back only the exact string "Yes" as true, so the
    // two must stay in step.
    elem.setAttribute("Table_of_Contents",m_TableOfContents ? "Yes" : "No");
    // A null title writes no attribute, so on reload the title comes back null as well.
    if (m_TOCTitle!= null) elem.setAttribute("TOC_Title",m_TOCTitle);
    elem.setAttribute("TOC_Level",Integer.toString(m_TOCLevel));
    super.copyAttrs(elem);
  }

  /**
   * Copies the TOC fields over whatever super.shallowCopy() produced; a new field must be added
   * here, in copyInto and in both SAX classes.
   */
  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    Detail copy = (Detail) super.shallowCopy();

    copy.m_TableOfContents	=	this.m_TableOfContents;
    copy.m_TOCTitle	=	this.m_TOCTitle;
    copy.m_TOCLevel	=	this.m_TOCLevel;
    return copy;
  }

  /**
  * Check if this bean is in TOC
  */
  public boolean isTableOfContents()
  {
    return m_TableOfContents;
  }

  /**
  * Sets the tableOfContents property.
  */
  public void setTableOfContents(boolean tableOfContents)
  {
    m_TableOfContents = tableOfContents;
  }

  /**
  * Returns the tableOfContents title.
  */
  public String getTOCTitle()
  {
    return m_TOCTitle;
  }

  /**
  * Sets the tableOfContents title.
  */
  public void setTOCTitle(String tocTitle)
  {
    m_TOCTitle = tocTitle;
  }

  /**
  * Returns the tableOfContents entry indentation level.
  */
  public int getTOCLevel()
  {
    return m_TOCLevel;
  }

  /**
  * Sets the tableOfContents level.
  */
  public void setTOCLevel(int tocLevel)
  {
    m_TOCLevel = tocLevel;
  }

  /**
  * Deep copy
  */
  public Detail deepCopy()
  {
    // A fresh Detail is built directly, so a subclass that calls this gets a plain Detail back.
    Detail res = new Detail();
    copyInto(res);
    return res;
  }
  /**
  * Deep copy internal impl
  */
  protected void copyInto(Detail res)
  {
    // Parent state is copied first, then the TOC fields; the title string is shared, which is
    // harmless because String is immutable.
    super.copyInto(res);

    res.m_TableOfContents	=	this.m_TableOfContents;
    res.m_TOCTitle	=	this.m_TOCTitle;
    res.m_TOCLevel	=	this.m_TOCLevel;
  }


}
