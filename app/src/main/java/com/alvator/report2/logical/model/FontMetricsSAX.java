/*
 * Reads up to four size attributes from a matching XML start tag into the FontMetrics held in
 * m_FontMetrics, which getObject returns. doStart sends the first start tag whose name equals
 * m_Tag to initAttributes while m_AttributesInitialized is false, and hands every other start tag
 * to BasicSAXDelegate. The four attributes are parsed one after another into the same object, then
 * the parent's own attribute handling runs.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class FontMetricsSAX extends BasicSAXDelegate {

  protected FontMetrics m_FontMetrics;
  /**
   * Element name that triggers attribute parsing; the no-argument constructor sets it to
   * "fontmetrics".
   */
  private String m_Tag;
  public FontMetricsSAX() {
	this("fontmetrics");
  }

  public FontMetricsSAX(String tag) {
    super();
    m_Tag = tag;
    // Each delegate starts with its own new FontMetrics, so separate parses fill separate objects.
    setFontMetrics(new FontMetrics());
  }

  public String getTag() {
    return m_Tag;
  }

  /**
   * Lets a subclass swap in its own FontMetrics; attributes parsed after the swap go into that
   * object.
   */
  protected void setFontMetrics(FontMetrics fontMetrics) {
    m_FontMetrics = fontMetrics;
  }

  public Object getObject() { return m_FontMetrics; }

  protected void doStart(String probeName,Attributes probeAtts) {
	// The match uses equals, so it is case-sensitive: "FontMetrics" does not match "fontmetrics".
	if(!m_AttributesInitialized && probeName.equals(m_Tag))
    	initAttributes(probeAtts);
    else
    	super.doStart(probeName,probeAtts);
  }

  /**
   * All four values are parsed the same way: absent means unchanged, a plain integer is taken as
   * is, "Npt" becomes N*20, and anything else logs an error and stores 0.
   */
  protected void initAttributes(Attributes atts)
  {
    String str;
    str=atts.getValue("Height");
    if (str!=null) {
      // This 0 is the value stored when neither parse succeeds.
      int Height=0;
      try {
        Height = Integer.parseInt(str);
      } catch (NumberFormatException ne) {
        if (str.endsWith("pt"))
        try {
          // "12pt" gives 240; the text before the suffix is trimmed, so "12 pt" also works.
          Height = 20 * Integer.parseInt(str.substring(0,str.length()-2).trim());
        } catch (NumberFormatException ne2) {
          m_Log.error("Can't process Height : " + atts.getValue("Height"));
        }
        else
          m_Log.error("Can't process Height : " + atts.getValue("Height"));
      }
      m_FontMetrics.setHeight(Height);
    }
	str=atts.getValue("Leading");
    if (str!=null) {
      int Leading=0;
      try {
        Leading = Integer.parseInt(str);
      } catch (NumberFormatException ne) {
        if (str.endsWith("pt"))
        try {
          // A sign before the number is kept, so "-2pt" gives -40.
          Leading = 20 * Integer.parseInt(str.substring(0,str.length()-2).trim());
        } catch (NumberFormatException ne2) {
          m_Log.error("Can't process Leading : " + atts.getValue("Leading"));
        }
        else
          m_Log.error("Can't process Leading : " + atts.getValue("Leading"));
      }
      m_FontMetrics.setLeading(Leading);
    }
	str=atts.getValue("Ascent");
    if (str!=null) {
      int Ascent=0;
      try {
        Ascent = Integer.parseInt(str);
      } catch (NumberFormatException ne) {
        if (str.endsWith("pt"))
        try {
          // A bare "pt" leaves an empty string, which fails to parse, so an error is logged and 0
          // is stored.
          Ascent = 20 * Integer.parseInt(str.substring(0,str.length()-2).trim());
        } catch (NumberFormatException ne2) {
          m_Log.error("Can't process Ascent : " + atts.getValue("Ascent"));
        }
        else
          m_Log.error("Can't process Ascent : " + atts.getValue("Ascent"));
      }
      m_FontMetrics.setAscent(Ascent);
    }
	str=atts.getValue("Descent");
    if (str!=null) {
      int Descent=0;
      try {
        Descent = Integer.parseInt(str);
      } catch (NumberFormatException ne) {
        if (str.endsWith("pt"))
        try {
          // endsWith is case-sensitive, so "3PT" takes the error branch and stores 0.
          Descent = 20 * Integer.parseInt(str.substring(0,str.length()-2).trim());
        } catch (NumberFormatException ne2) {
          m_Log.error("Can't process Descent : " + atts.getValue("Descent"));
        }
        else
          m_Log.error("Can't process Descent : " + atts.getValue("Descent"));
      }
      m_FontMetrics.setDescent(Descent);
    }

	// Called last, so the parent's attribute handling runs after these values are set.
	super.initAttributes(atts);
  }

  protected void doEnd(String processName) {
    // Adds nothing; end-of-element handling is left to BasicSAXDelegate.
    super.doEnd(processName);
  }

}
