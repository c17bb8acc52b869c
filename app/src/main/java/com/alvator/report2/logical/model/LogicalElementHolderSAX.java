/*
 * Reads a holder element from SAX events into a LogicalElementHolder. The holder's own attributes
 * are set on it. Each known child tag (text, image, rect, line, glint, svg, page-break, rtf,
 * reference) is handed to a fresh delegate of the matching type. When an end tag of the same name
 * reaches doEnd, the object that delegate built is cast and appended to the holder. Tags not
 * listed here fall through to the sizable-element handling of the superclass.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class LogicalElementHolderSAX extends SizableElementSAX 
{
    protected LogicalElementHolder m_LogicalElementHolder;
    private String m_Tag;

    /**
     * Must be called before parsing, because every attribute setter and addLogicalElement call
     * writes through m_LogicalElementHolder. It also passes the same object to the superclass, so
     * the sizable attributes land on the holder too.
     */
    protected void setLogicalElementHolder(LogicalElementHolder logicalElementHolder) {
	m_LogicalElementHolder = logicalElementHolder;
	setSizableElement(logicalElementHolder);
    }

    public Object getObject() {
	return m_LogicalElementHolder;
    }

    /**
     * The holder's attributes are set only while m_AttributesInitialized is false and the tag
     * matches m_Tag. Each later child tag replaces m_Delegate with a new delegate, so only the
     * most recent child's delegate is kept.
     */
    protected void doStart(String tagName, Attributes attributes) {
	if (!m_AttributesInitialized && tagName.equals(m_Tag)) {
	    initAttributes(attributes);
        } else if (tagName.equals("text")) {
	    m_Delegate = new TextSAX("text");
        } else if (tagName.equals("image")) {
	    m_Delegate = new ImageSAX("image");
        } else if (tagName.equals("rect")) {
	    m_Delegate = new RectangleSAX("rect");
        } else if (tagName.equals("line")) {
	    m_Delegate = new LineSAX("line");
        } else if (tagName.equals("glint")) {
	    m_Delegate = new GlintSAX("glint");
        } else if (tagName.equals("svg")) {
	    m_Delegate = new SVGSAX("svg");
        } else if (tagName.equals("page-break")) {
	    m_Delegate = new PageBreakSAX("page-break");
        } else if (tagName.equals("rtf")) {
	    m_Delegate = new RTFSAX("rtf");
        } else if (tagName.equals("reference")) {
	    m_Delegate = new ReferenceSAX("reference");
        } else {
	    super.doStart(tagName, attributes);
	}
    }

    /**
     * Width takes a plain integer or a value ending in pt, e.g. "12pt" becomes 12 * 20 = 240. Any
     * other text is logged and stored as 0. If Width is absent, the holder's width is left
     * unchanged.
     */
    protected void initAttributes(Attributes attributes) {
	m_LogicalElementHolder.setBackgroundColor(attributes.getValue("Back_Color"));
	String s = attributes.getValue("Width");
	int width = 0;
	if (s != null) {
	    try {
		width = Integer.parseInt(s);
	    } catch (NumberFormatException exception) {
		// values given in points are stored as twentieths of a point
		if (s.endsWith("pt")) {
		    // Drops the two-character suffix and trims, so "12 pt" becomes "12 " and then "12",
		    // which parses.
		    s = s.substring(0, s.length() - 2).trim();
		    try {
			width = Integer.parseInt(s)* 20;
		    } catch (NumberFormatException ex) {
			m_Log.error("Can't process Width : " + attributes.getValue("Width"));
		    }
		} else {
		    m_Log.error("Can't process Width : " + attributes.getValue("Width"));
		}
	    }
	    m_LogicalElementHolder.setWidth(width);
	}
	// SAX returns null for an absent attribute, so a missing URL, description or target is stored
	// as null.
	m_LogicalElementHolder.setURL(attributes.getValue("URL"));
	m_LogicalElementHolder.setURLDescription(attributes.getValue("URL_Description"));
	m_LogicalElementHolder.setURLTarget(attributes.getValue("URL_Target"));
	// The superclass's attributes are applied after the holder-specific ones.
	super.initAttributes(attributes);
    }

    /**
     * Each branch depends on doStart having created the delegate for the same tag name; the cast
     * fails if a different delegate is current. Elements are appended in the order their end tags
     * arrive.
     */
    protected void doEnd(String tagName) {
        if (tagName.equals("text")) {
	    Text text = (Text)m_Delegate.getObject();
	    m_LogicalElementHolder.addLogicalElement(text);
        } else if (tagName.equals("image")) {
	    Image image = (Image)m_Delegate.getObject();
	    m_LogicalElementHolder.addLogicalElement(image);
        } else if (tagName.equals("rect")) {
	    Rectangle rectangle = (Rectangle)m_Delegate.getObject();
	    m_LogicalElementHolder.addLogicalElement(rectangle);
        } else if (tagName.equals("line")) {
	    Line line = (Line)m_Delegate.getObject();
	    m_LogicalElementHolder.addLogicalElement(line);
        } else if (tagName.equals("glint")) {
	    Glint glint = (Glint)m_Delegate.getObject();
	    m_LogicalElementHolder.addLogicalElement(glint);
        } else if (tagName.equals("svg")) {
	    SVG svg = (SVG)m_Delegate.getObject();
	    m_LogicalElementHolder.addLogicalElement(svg);
        } else if (tagName.equals("page-break")) {
	    PageBreak pageBreak = (PageBreak)m_Delegate.getObject();
	    m_LogicalElementHolder.addLogicalElement(pageBreak);
        } else if (tagName.equals("rtf")) {
	    RTF rtf = (RTF)m_Delegate.getObject();
	    m_LogicalElementHolder.addLogicalElement(rtf);
        } else if (tagName.equals("reference")) {
	    Reference reference = (Reference)m_Delegate.getObject();
	    m_LogicalElementHolder.addLogicalElement(reference);
        } else {
	    super.doEnd(tagName);
	}
    }
}
