/*
 * Base SAX reader for logical model beans. The Id attribute is copied onto the bean when its own
 * tag arrives before attributes are initialised; all other events go to BasicSAXDelegate.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class LogicalModelElementSAX extends BasicSAXDelegate 
{
    protected LogicalModelElement m_LogicalModelElement;
    private String m_Tag;

    /**
     * Must be set before parsing, because initAttributes writes through this field.
     */
    protected void setLogicalModelElement(LogicalModelElement logicalModelElement) {
	m_LogicalModelElement = logicalModelElement;
    }

    public Object getObject() {
	return m_LogicalModelElement;
    }

    protected void doStart(String tagName, Attributes attributes) {
	if (!m_AttributesInitialized && tagName.equals(m_Tag)) {
	    initAttributes(attributes);
        } else {
	    super.doStart(tagName, attributes);
	}
    }

    protected void initAttributes(Attributes attributes) {
	// A missing Id yields null, so the bean has no Id.
	m_LogicalModelElement.setId(attributes.getValue("Id"));
	super.initAttributes(attributes);
    }

    protected void doEnd(String tagName) {
	super.doEnd(tagName);
    }
}
