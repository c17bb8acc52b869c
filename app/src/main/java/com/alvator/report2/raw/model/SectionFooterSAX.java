package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

/**
 * Section footer SAX support class: extends ChunkSAX.
 */
public class SectionFooterSAX extends ChunkSAX {
  /**
   * Create with tag "section-footer".
   */
  public SectionFooterSAX() {
    // Defaults to the tag that SectionFooter.getTagName reports.
    this("section-footer");
  }

  /**
   * Constructor with given tag name.
   *
   * @param tag The tag to be used for the object in the report descriptor
   *            tree.
   */
  public SectionFooterSAX(String tag) {
    m_Tag = tag;
    // Both this class's field and the Chunk parent's reference must point at the same object, so
    // setSectionFooter sets both.
    setSectionFooter(new SectionFooter());
  }

  /**
   * Get the tag.
   *
   * @return The object tag name used for the object in the report descriptor
   *         tree.
   */
  public String getTag() {
    return m_Tag;
  }

  // Section footer object.
  protected SectionFooter m_SectionFooter;
  private String m_Tag;

  /**
   * Set the section footer object.
   *
   * @param c The section footer object to be set.
   */
  protected void setSectionFooter(SectionFooter c) {
    m_SectionFooter = c;
    setChunk(c);
  }

  /**
   * Get the section footer object.
   *
   * @return The section footer object managed by this ElementSAX instance.
   */
  public Object getObject() {
    return m_SectionFooter;
  }

  /**
   * Process our opening SAX tag.
   *
   * @param tag The incoming SAX tag.
   *
   * @param attr The tag's attributes.
   */
  protected void doStart(String tag, Attributes attr) {
    // Only the first matching tag supplies the footer's own attributes; later or nested tags go to
    // the superclass.
    if (!m_AttributesInitialized && tag.equals(m_Tag)) {
      initAttributes(attr);
    } else {
      super.doStart(tag, attr);
    }
  }

  /**
   * Initialize attributes.
   *
   * @param attr attributes to initialize.
   */
  protected void initAttributes(Attributes attr) {
    {
      String a = attr.getValue("table-of-contents");
      if (a != null) {
        // Any value other than exactly "Yes" sets the flag to false; an absent attribute leaves it
        // as it was.
        m_SectionFooter.setTableOfContents("Yes".equals(a) ? true : false);
      }
    }
    // Own attributes are read before the inherited ones.
    super.initAttributes(attr);
  }

  /**
   * Process a new SAX end tag.
   *
   * @param tag The incoming SAX tag.
   *
   */
  protected void doEnd(String tag) {
    super.doEnd(tag);
  }
}
