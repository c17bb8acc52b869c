/*
 * Fills a RawModelElement while XML is parsed. The first start tag equal to m_Tag supplies the
 * lock-handles attribute. Nested render-if, on-render-begin and on-render-end elements go to a
 * ScriptSAX delegate, whose script is stored on the matching end tag, and any other tag goes to
 * StyledElementSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class RawModelElementSAX extends StyledElementSAX {
    protected RawModelElement m_RawModelElement;
    private String m_Tag;

    protected void setRawModelElement(RawModelElement aRawModelElement) {
	m_RawModelElement = aRawModelElement;
	setStyledElement(m_RawModelElement);
    }

    public Object getObject() {
	return m_RawModelElement;
    }
  
    protected void doStart(String aQName, Attributes aAttributes) {
	if (!m_AttributesInitialized && aQName.equals(m_Tag)) {
	    initAttributes(aAttributes);
	} else if (aQName.equals("render-if")) {
	    m_Delegate = new ScriptSAX("render-if");
	} else if (aQName.equals("on-render-begin")) {
	    m_Delegate = new ScriptSAX("on-render-begin");
	} else if (aQName.equals("on-render-end")) {
	    m_Delegate = new ScriptSAX("on-render-end");
	} else {
	    super.doStart(aQName, aAttributes);
	}
    }

    protected void initAttributes(Attributes aAttributes) {
	// Element attributes
	String attribute = aAttributes.getValue("lock-handles");
	if (attribute != null) {
	    // Only the exact text "Yes" gives true, and any other present value gives false; an absent
	    // attribute leaves the flag unset locally.
	    m_RawModelElement.setLockHandles("Yes".equals(attribute) ? Boolean.TRUE : Boolean.FALSE);
	}
	super.initAttributes(aAttributes);
    }

    protected void doEnd(String aQName) {
	if (aQName.equals("render-if")) {
	    m_RawModelElement.setRenderIf((Script) m_Delegate.getObject());
	} else if (aQName.equals("on-render-begin")) {
	    m_RawModelElement.setOnRenderBegin((Script) m_Delegate.getObject());
	} else if (aQName.equals("on-render-end")) {
	    m_RawModelElement.setOnRenderEnd((Script) m_Delegate.getObject());
	} else {
	    super.doEnd(aQName);
	}
	    
    }
  
}
