/*
 * Builds one SectionInvocation while SAX events for its element arrive, under the tag
 * "section-invocation" or one the caller picks, such as "watermark". The opening tag's attributes
 * fill the bean. Each nested "param" element goes to a ParameterSAX delegate, and its result is
 * appended when that element closes. Everything else goes to BasicSAXDelegate.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class SectionInvocationSAX extends BasicSAXDelegate {
    protected SectionInvocation m_SectionInvocation;
    private String m_Tag;
    
    public SectionInvocationSAX() {
        this("section-invocation");
    }
    
    public SectionInvocationSAX(String tag) {
        m_Tag = tag;
        setSectionInvocation(new SectionInvocation());
    }
    
    public String getTag() {
        return m_Tag;
    }
    
    protected void setSectionInvocation(SectionInvocation ss) {
        m_SectionInvocation = ss;
    }
    
    public Object getObject() {
        return m_SectionInvocation;
    }
    
    protected void doStart(String localName, Attributes attrs) {
        // The flag check keeps a nested element with the same tag from overwriting attributes
        // already read.
        if (!m_AttributesInitialized && localName.equals(m_Tag)) {
            initAttributes(attrs);
        }
        else if (localName.equals("param")) {
            m_Delegate = new ParameterSAX("param");
        }
        else {
            super.doStart(localName, attrs);
        }
    }
    
    protected void initAttributes(Attributes attrs) {
        m_SectionInvocation.setReportName(attrs.getValue("report"));
        m_SectionInvocation.setSectionName(attrs.getValue("section"));
        m_SectionInvocation.setDataSourceName(attrs.getValue("data-source"));
        // Only the exact "Yes" gives TRUE; "yes" or "true" give FALSE, and a missing attribute
        // leaves the bean's FALSE default.
        String val = attrs.getValue("enabled");
        if (val != null) {
            m_SectionInvocation.setEnabled("Yes".equals(val) ? Boolean.TRUE : Boolean.FALSE);
        }
        super.initAttributes(attrs);
    }
    
    protected void doEnd(String localName) {
        if (localName.equals("param")) {
            // Parameters are appended in document order.
            Parameter val = (Parameter)m_Delegate.getObject();
            m_SectionInvocation.addParameter(val);
        }
        else {
            super.doEnd(localName);
        }
    }
}
