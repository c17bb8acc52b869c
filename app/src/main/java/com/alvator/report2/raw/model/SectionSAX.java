/*
 * Builds a Section from a section element. The opening tag's attributes set the name, references,
 * border values and yes/no flags. Each known child element gets its own delegate, and when that
 * child closes its object is stored on the section. Most children replace a single slot, while
 * groups and ruler marks are appended. A "watermark" child is parsed as a SectionInvocation under
 * that tag name. Unknown elements go to StyledElementSAX, which works on the same Section through
 * setStyledElement.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class SectionSAX extends StyledElementSAX {
    protected Section m_Section;
    private String m_Tag;
    
    public SectionSAX() {
        this("section");
    }
    
    public SectionSAX(String tag) {
        m_Tag = tag;
        setSection(new Section());
    }
    
    public String getTag() {
        return m_Tag;
    }
    
    protected void setSection(Section ss) {
        // Hands the same object to the superclass so inherited style attributes land on this
        // Section.
        m_Section = ss;
        setStyledElement(ss);
    }
    
    public Object getObject() {
        return m_Section;
    }
    
    protected void doStart(String localName, Attributes attrs) {
        // Each branch replaces m_Delegate. doEnd collects the child's object under the same names,
        // so both chains must list the same element names.
        if (!m_AttributesInitialized && localName.equals(m_Tag)) {
            initAttributes(attrs);
        }
        else if (localName.equals("render-if")) {
            m_Delegate = new ScriptSAX("render-if");
        }
        else if (localName.equals("on-render-begin")) {
            m_Delegate = new ScriptSAX("on-render-begin");
        }
        else if (localName.equals("on-render-end")) {
            m_Delegate = new ScriptSAX("on-render-end");
        }
        else if (localName.equals("watermark")) {
            m_Delegate = new SectionInvocationSAX("watermark");
        }
        else if (localName.equals("section-header")) {
            m_Delegate = new SectionHeaderSAX("section-header");
        }
        else if (localName.equals("section-footer")) {
            m_Delegate = new SectionFooterSAX("section-footer");
        }
        else if (localName.equals("page-header")) {
            m_Delegate = new PageHeaderSAX("page-header");
        }
        else if (localName.equals("page-footer")) {
            m_Delegate = new PageFooterSAX("page-footer");
        }
        else if (localName.equals("detail")) {
            m_Delegate = new DetailSAX("detail");
        }
        else if (localName.equals("group")) {
            m_Delegate = new GroupSAX("group");
        }
        else if (localName.equals("mark")) {
            m_Delegate = new RulerMarkSAX("mark");
        }
        else {
            super.doStart(localName, attrs);
        }
    }
    
    /**
     * String attributes are passed through as read, null when absent.
     */
    protected void initAttributes(Attributes attrs) {
        String val;
        m_Section.setName(attrs.getValue("name"));
        m_Section.setPageSetup(attrs.getValue("page-setup-ref"));
        m_Section.setDataSource(attrs.getValue("data-source"));
        
        m_Section.setBorderStyle(attrs.getValue("border-style"));
        m_Section.setBorderColor(attrs.getValue("border-color"));
        
        val = attrs.getValue("show-header");
        // Flags change only when present: show-header="Yes" gives true, any other value such as
        // "No" gives false, and a missing attribute keeps the Section's own default.
        if (val != null) {
            m_Section.setShowSectionHeader("Yes".equals(val));
        }
        val = attrs.getValue("show-footer");
        if (val != null) {
            m_Section.setShowSectionFooter("Yes".equals(val));
        }
        
        val = attrs.getValue("show-page-header");
        if (val != null) {
            m_Section.setShowPageHeader("Yes".equals(val));
        }
        val = attrs.getValue("show-page-footer");
        if (val != null) {
            m_Section.setShowPageFooter("Yes".equals(val));
        }
        
        val = attrs.getValue("keep-blank-pages");
        if (val != null) {
            m_Section.setKeepBlankPages("Yes".equals(val));
        }
        val = attrs.getValue("reset-page-count");
        if (val != null) {
            m_Section.setResetPageCount("Yes".equals(val));
        }
        // Runs after the section-specific values so inherited attributes are handled too.
        super.initAttributes(attrs);
    }
    
    protected void doEnd(String localName) {
        // For single-valued children a later duplicate replaces the earlier one; only group and
        // mark accumulate, in document order.
        if (localName.equals("render-if")) {
            Script val = (Script)m_Delegate.getObject();
            m_Section.setRenderIf(val);
        }
        else if (localName.equals("on-render-begin")) {
            Script val = (Script)m_Delegate.getObject();
            m_Section.setOnRenderBegin(val);
        }
        else if (localName.equals("on-render-end")) {
            Script val = (Script)m_Delegate.getObject();
            m_Section.setOnRenderEnd(val);
        }
        else if (localName.equals("watermark")) {
            // Safe to cast because doStart created a SectionInvocationSAX for "watermark".
            SectionInvocation val = (SectionInvocation)m_Delegate.getObject();
            m_Section.setWatermark(val);
        }
        else if (localName.equals("section-header")) {
            SectionHeader val = (SectionHeader)m_Delegate.getObject();
            m_Section.setSectionHeader(val);
        }
        else if (localName.equals("section-footer")) {
            SectionFooter val = (SectionFooter)m_Delegate.getObject();
            m_Section.setSectionFooter(val);
        }
        else if (localName.equals("page-header")) {
            PageHeader val = (PageHeader)m_Delegate.getObject();
            m_Section.setPageHeader(val);
        }
        else if (localName.equals("page-footer")) {
            PageFooter val = (PageFooter)m_Delegate.getObject();
            m_Section.setPageFooter(val);
        }
        else if (localName.equals("detail")) {
            Detail val = (Detail)m_Delegate.getObject();
            m_Section.setDetail(val);
        }
        else if (localName.equals("group")) {
            Group val = (Group)m_Delegate.getObject();
            m_Section.addGroup(val);
        }
        else if (localName.equals("mark")) {
            RulerMark val = (RulerMark)m_Delegate.getObject();
            m_Section.addRulerMark(val);
        }
        else {
            super.doEnd(localName);
        }
    }
}
