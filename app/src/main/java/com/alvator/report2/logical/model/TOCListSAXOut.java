/*
 * Writes a TOCList as an element with no attributes of its own. The start tag carries only
 * superclass attributes, children come from the superclass, and the end tag repeats the start
 * tag's name.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TOCListSAXOut extends BodyPartSAXOut

{
  public String getTagName()

  {
    return ("toc-list");
  }//getTagName

  public void output (ISAXOut out, IBean bean)

  {
    TOCList toc_list = (TOCList) bean;
    AttributesImpl attrs = new AttributesImpl ();
    buildAttributes (toc_list, attrs);
    out.startElement (bean.getTagName (), attrs);
    outputChild (out, toc_list);
    outputChildren (out, toc_list);
    out.endElement (bean.getTagName ());
  }//output

  /**
   * Same as the other output, except the caller supplies the tag name, which is used for both the
   * start and end tags.
   */
  public void output (ISAXOut out, IBean bean, String tag)

  {
    TOCList toc_list = (TOCList) bean;
    AttributesImpl attrs = new AttributesImpl ();
    buildAttributes (toc_list, attrs);
    out.startElement (tag, attrs);
    outputChild (out, toc_list);
    outputChildren (out, toc_list);
    out.endElement (tag);
  }//output

  public void buildAttributes (TOCList tocList, AttributesImpl attrs)

  {
    //toc-list itself has no attributes
    super.buildAttributes (tocList, attrs);
  }//buildAttributes

  public void outputChild (ISAXOut out, TOCList tocList)

  {
    super.outputChild (out, tocList);
  }//outputChild

  public void outputChildren (ISAXOut out, TOCList tocList)

  {
    super.outputChildren (out, tocList);
  }//outputChildren
}//TOCListSAXOut
