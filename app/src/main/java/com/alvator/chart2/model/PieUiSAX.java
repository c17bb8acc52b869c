/*
 * Parses a pie-ui element into a PieUi. The first start of the configured tag reads label, explode
 * and background attributes, then hands the rest to AbstractUiSAX. A value or font start tag
 * creates a ValueSAX or FontSAX delegate. When that element ends, its object is attached to the
 * PieUi. Other names go to the base class, which fills the inherited AbstractUi fields of the same
 * object.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class PieUiSAX extends AbstractUiSAX {
  protected PieUi m_PieUi;
  private String m_Tag;
  public PieUiSAX() {
    this("pie-ui");
  }
  public PieUiSAX(String tag) {
    m_Tag = tag;
    setPieUi(new PieUi());
  }
  public String getTag() {
    return m_Tag;
  }
  protected void setPieUi(PieUi pieUi) {
    m_PieUi = pieUi;
    setAbstractUi((AbstractUi)pieUi);
  }
  @Override
  public Object getObject() {
    return m_PieUi;
  }
  @Override
  protected void doStart(String name, Attributes attributes) {
    if (!m_AttributesInitialized && name.equals(m_Tag)) {
      initAttributes(attributes);
    }
    else if (name.equals("value")) {
      m_Delegate = new ValueSAX("value");
    }
    else if (name.equals("font")) {
      m_Delegate = new FontSAX("font");
    }
    else {
      super.doStart(name, attributes);
    }
  }
  @Override
  protected void initAttributes(Attributes attributes) {
        // Set unconditionally, so an element without these attributes replaces the "{0}" and
        // "none" defaults with null.
        m_PieUi.setLabelFormat(attributes.getValue("label-format"));
        m_PieUi.setLabelPosition(attributes.getValue("label-position"));
        {
          // A plain integer is used as given; otherwise a value ending in "pt" is stripped,
          // trimmed and multiplied by 20, so "3pt" gives 60. A failed "pt" parse is logged and
          // stores 0, and any other non-integer stores 0 without a log entry.
          String valString = attributes.getValue("explode-sector");
          int val = 0;
          if (valString != null) {
            try {
              val = Integer.parseInt(valString);
            }
            catch (NumberFormatException e) {
              // maybe it has postfix "pt"
              if (valString.endsWith("pt")) {
                valString = valString.substring(0, valString.length() - 2).trim();
                try {
                  val = Integer.parseInt(valString)*20;
                }
                catch (NumberFormatException e2) {
                  m_Log.error("Can't process ExplodeSector : "
                    + attributes.getValue("explode-sector"));
                }
              }
            }
// This runs only when the attribute is present; without it the sector keeps its current value.
m_PieUi.setExplodeSector(val);
          }
        }
        {
          // Float.parseFloat is not guarded here, so a malformed value such as "abc" throws
          // NumberFormatException out of initAttributes.
          String val = attributes.getValue("explode-percentage");
          if (val != null)

m_PieUi.setExplodePercentage(
Float.parseFloat(val));
        }
        // Null when absent; loaded later puts in the default background.
        m_PieUi.setValueBackground(attributes.getValue("value-background"));
    super.initAttributes(attributes);
  }
  @Override
  protected void doEnd(String name) {
    if (name.equals("value")) {
      // The casts rely on doStart having created a ValueSAX or FontSAX delegate for this same
      // element name.
      m_PieUi.setValue((Value)m_Delegate.getObject());
    }
    else if (name.equals("font")) {
      m_PieUi.setFont((Font)m_Delegate.getObject());
    }
    else { super.doEnd(name); }
  }
}
