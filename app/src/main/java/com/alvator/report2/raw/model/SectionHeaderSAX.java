package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

/**
 * Section header SAX support class: extends TOCElementHolderSAX.
 */
public class SectionHeaderSAX extends TOCElementHolderSAX {
  /**
   * Create with tag "section-header".
   */
  public SectionHeaderSAX() {
    this("section-header");
  }

  /**
   * Constructor with given tag name.
   *
   * @param tag The tag to be used for the object in the report descriptor
   *            tree.
   */
  public SectionHeaderSAX(String tag) {
    // Tag is stored before the object is created and registered.
    m_Tag = tag;
    setSectionHeader(new SectionHeader());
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

  // Section header object.
  protected SectionHeader m_SectionHeader;
  private String m_Tag;

  /**
   * Set the section header object.
   *
   * @param c The section header object to be set.
   */
  protected void setSectionHeader(SectionHeader c) {
    m_SectionHeader = c;
    // Registers the same object with the TOCElementHolder parent so its inherited attributes and
    // children apply to it.
    setTOCElementHolder(c);
  }

  /**
   * Get the section header object.
   *
   * @return The section header object managed by this ElementSAX instance.
   */
  public Object getObject() {
    return m_SectionHeader;
  }

  /**
   * Process our opening SAX tag.
   *
   * @param tag The incoming SAX tag.
   *
   * @param attr The tag's attributes.
   */
  protected void doStart(String tag, Attributes attr) {
    // Own attributes are applied only once, at the first tag matching m_Tag.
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
      String a = attr.getValue("keep-with-next");
      if (a != null) {
        // Anything but exactly "Yes" is read as false; an absent attribute leaves the value unset
        // so it keeps falling back to styles.
        m_SectionHeader.setKeepWithNext("Yes".equals(a) ? 
            Boolean.TRUE : Boolean.FALSE);
      }
    }
    // Own attributes are read first, then inherited ones.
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
