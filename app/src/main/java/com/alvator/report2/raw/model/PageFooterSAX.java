/*
 * Builds a PageFooter from SAX events. The constructor creates the footer and registers it with
 * ChunkSAX through setChunk, so the inherited handlers fill the same object that getObject
 * returns.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class PageFooterSAX extends ChunkSAX {

    protected PageFooter m_PageFooter;

    private String m_Tag;

    public PageFooterSAX ()
    {
        this("page-footer");
    }

    public PageFooterSAX (String tag)
    {
        m_Tag = tag;
        PageFooter pageFooter = new PageFooter();
        setPageFooter(pageFooter);
    }

    public String getTag ()
    {
        return m_Tag;
    }

    protected void setPageFooter (PageFooter pageFooter)
    {
        m_PageFooter = pageFooter;
        setChunk(m_PageFooter);
    }

    public Object getObject ()
    {
        return m_PageFooter;
    }

    protected void doStart (String name, Attributes atts)
    {
        // Only a start of the configured tag, before the inherited flag is set, reads attributes
        // here; every other start, including a later repeat of this tag, goes to ChunkSAX.
        if (!m_AttributesInitialized && name.equals(m_Tag))
            initAttributes(atts);
        else
            super.doStart(name, atts);
    }

    protected void initAttributes (Attributes attrs) 
    {
        super.initAttributes(attrs);
    }

    protected void doEnd (String uri)
    {
        super.doEnd(uri);
    }
}
