package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Section header SAX output class: extends TOCElementHolderSAXOut.
 */
public class SectionHeaderSAXOut extends TOCElementHolderSAXOut {
  /**
   * Default output method: output the tag, attributes, and children.
   *
   * @param out The stream to receive output SAX events.
   *
   * @param obj The object instance to by output to sax.
   */
  public void output(ISAXOut out, IBean obj) {
    SectionHeader sectionheader = (SectionHeader)obj;
    AttributesImpl attr = new AttributesImpl();
   // Attributes must be complete before startElement emits them.
   buildAttributes(sectionheader,attr);
    out.startElement(obj.getTagName(), attr);

    // The single child comes before the child list, both inside the open element.
    outputChild(out, sectionheader);
    outputChildren(out, sectionheader);
    out.endElement(obj.getTagName());
  }

  /**
   * Get the SAX tag for this object.
   *
   * @return The tag name
   */
  public String getTagName() {
    return "section-header";
  }

  /**
   * Output the tag and attributes with the given name.
   *
   * @param out The stream to receive output SAX events.
   *
   * @param obj The object instance to by output to sax.
   *
   * @param tag The SAX tag to use with obj.
   */
  public void output(ISAXOut out, IBean obj, String tag) {
    SectionHeader sectionheader = (SectionHeader)obj;

    AttributesImpl attr = new AttributesImpl();
   buildAttributes(sectionheader,attr);
    // Uses the caller's tag in place of the default "section-header".
    out.startElement(tag, attr);

    outputChild(out, sectionheader);
    outputChildren(out, sectionheader);
    out.endElement(tag);
  }

  /**
   * Build the attributes for a section header.
   *
   * @param obj   The section header object.
   * @param attr  The attributes for obj.
   */
  public void buildAttributes(SectionHeader obj, AttributesImpl attr) {
    String a;
    Boolean aValue;

    a = "keep-with-next";
    // Reads the local value rather than the resolved one, so style-derived values are not written
    // out; the index is the first own property.
    aValue = (Boolean)obj.getLocalPropertyValue(SectionHeader.getIndexOffset()+1-1);
    // An unset value is omitted, matching the null-means-inherit rule on load.
    if (aValue != null) {
      attr.addAttribute("", a, a, "CDATA", aValue.booleanValue() ? 
          "Yes" : "No");
    }

  // Inherited attributes follow this class's own.
  super.buildAttributes(obj, attr);
  }

  /**
   * Process the child element(s) of a section header.
   *
   * @param out The stream to receive output SAX events.
   *
   * @param obj The object instance to by output to sax.
   */
  public void outputChild(ISAXOut out, SectionHeader obj) {
    super.outputChild(out, obj);
  }

  /**
   * Process the children of  a section header.
   *
   * @param out The stream to receive output SAX events.
   *
   * @param obj The object instance to by output to sax.
   */
  public void outputChildren(ISAXOut out, SectionHeader obj) {
    super.outputChildren(out, obj);
  }
}
