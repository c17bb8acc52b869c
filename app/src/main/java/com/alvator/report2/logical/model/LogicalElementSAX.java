/*
 * Reads one logical element's Left, Top and Width from SAX attributes into a LogicalElement, then
 * lets the sizable-element superclass handle the rest. Each value takes a plain integer or a pt
 * value scaled by 20.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class LogicalElementSAX extends SizableElementSAX 
{
    protected LogicalElement m_LogicalElement;
    private String m_Tag;

    /**
     * Sets the target for both this class and the superclass. It must precede parsing, because
     * initAttributes writes through m_LogicalElement.
     */
    protected void setLogicalElement(LogicalElement logicalElement) {
	m_LogicalElement = logicalElement;
	setSizableElement(logicalElement);
    }

    public Object getObject() {
	return m_LogicalElement;
    }

    protected void doStart(String tagName, Attributes attributes) {
	if (!m_AttributesInitialized && tagName.equals(m_Tag)) {
	    initAttributes(attributes);
        } else {
	    super.doStart(tagName, attributes);
	}
    }

    protected void initAttributes(Attributes attributes) {
	// values given in points are stored as twentieths of a point
	String s = attributes.getValue("Left");
	// An absent value leaves the field unchanged. A value that fails both parses is logged and
	// stored as 0; "1.5pt", for example, fails because parseInt accepts only integers.
	if (s != null) {
	    int left = 0;
	    try {
		left = Integer.parseInt(s);
	    } catch (NumberFormatException exception) {
		if (s.endsWith("pt")) {
		    // Trimming after the suffix is cut lets "7 pt" parse as 7, and a sign survives, so
		    // "-3pt" gives -60.
		    s = s.substring(0, s.length() - 2).trim();
		    try {
			left = Integer.parseInt(s) * 20;
		    } catch (NumberFormatException ex) {
			m_Log.error("Can't process Left : " + attributes.getValue("Left"));
		    }
		} else {
		    m_Log.error("Can't process Left : " + attributes.getValue("Left"));
		}
	    }
	    m_LogicalElement.setLeft(left);
	}
	
	s = attributes.getValue("Top");
	int top = 0;
	if (s != null) {
	    try {
		top = Integer.parseInt(s);
	    } catch (NumberFormatException exception) {
		if (s.endsWith("pt")) {
		    s = s.substring(0, s.length() - 2).trim();
		    try {
			top = Integer.parseInt(s) * 20;
		    } catch (NumberFormatException ex) {
			m_Log.error("Can't process Top : " + attributes.getValue("Top"));
		    }
		} else {
		    m_Log.error("Can't process Top : " + attributes.getValue("Top"));
		}
	    }
	    m_LogicalElement.setTop(top);
	}

	s = attributes.getValue("Width");
	int width = 0;
	if (s != null) {

	    try {
		width = Integer.parseInt(s);
	    } catch (NumberFormatException exception) {
		if (s.endsWith("pt")) {
		    s = s.substring(0, s.length() - 2).trim();
		    try {
			width = Integer.parseInt(s) * 20;
		    } catch (NumberFormatException ex) {
			m_Log.error("Can't process Width : " + attributes.getValue("Width"));
		    }
		} else {
		    m_Log.error("Can't process Width : " + attributes.getValue("Width"));
		}
	    }
	    m_LogicalElement.setWidth(width);
	}
	// Superclass attributes are read only after these three.
	super.initAttributes(attributes);
    }

    protected void doEnd(String tagName) {
	super.doEnd(tagName);
    }
}
