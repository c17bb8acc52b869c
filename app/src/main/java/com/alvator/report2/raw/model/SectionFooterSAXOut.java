package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Section footer SAX output class: extends ChunkSAXOut.
 */
public class SectionFooterSAXOut extends ChunkSAXOut {
  /**
   * Default output method: output the tag, attributes, and children.
   *
   * @param out The stream to receive output SAX events.
   *
   * @param obj The object instance to by output to sax.
   */
  public void output(ISAXOut out, IBean obj) {
    SectionFooter sectionfooter = (SectionFooter)obj;
    AttributesImpl attr = new AttributesImpl();
   // Attributes must be fully built before startElement, since they are emitted with it.
   buildAttributes(sectionfooter,attr);
    out.startElement(obj.getTagName(), attr);

    // The single child is written before the child list, and both sit inside the element before it
    // is closed.
    outputChild(out, sectionfooter);
    outputChildren(out, sectionfooter);
    out.endElement(obj.getTagName());
  }

  /**
   * Get the SAX tag for this object.
   *
   * @return The tag name
   */
  public String getTagName() {
    return "section-footer";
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
    SectionFooter sectionfooter = (SectionFooter)obj;

    AttributesImpl attr = new AttributesImpl();
   buildAttributes(sectionfooter,attr);
    // Same as the default output, but under a caller-chosen tag in place of getTagName.
    out.startElement(tag, attr);

    outputChild(out, sectionfooter);
    outputChildren(out, sectionfooter);
    out.endElement(tag);
  }

  /**
   * Build the attributes for a section footer.
   *
   * @param obj   The section footer object.
   * @param attr  The attributes for obj.
   */
  public void buildAttributes(SectionFooter obj, AttributesImpl attr) {
    String a = "table-of-contents";
      // The table-of-contents flag is always written, which gives the "Yes"/"No" form that
      // SectionFooterSAX reads back.
      attr.addAttribute("", a, a, "CDATA", obj.isTableOfContents() ? "Yes" : "No");
  // Own attributes come first, then the inherited ones.
  super.buildAttributes(obj, attr);
  }

  /**
   * Process the child element(s) of a section footer.
   *
   * @param out The stream to receive output SAX events.
   *
   * @param obj The object instance to by output to sax.
   */
  public void outputChild(ISAXOut out, SectionFooter obj) {
    super.outputChild(out, obj);
  }

  /**
   * Process the children of  a section footer.
   *
   * @param out The stream to receive output SAX events.
   *
   * @param obj The object instance to by output to sax.
   */
  public void outputChildren(ISAXOut out, SectionFooter obj) {
    super.outputChildren(out, obj);
  }
}
