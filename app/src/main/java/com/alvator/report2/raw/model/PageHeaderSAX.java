/*
 * Builds a PageHeader from SAX events. The constructor creates the header and hands it to ChunkSAX
 * through setChunk, so the inherited handlers populate the object that getObject returns.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class PageHeaderSAX extends ChunkSAX {

    protected PageHeader m_PageHeader;

    private String m_Tag;

    public PageHeaderSAX ()
    {
        this("page-header");
    }

    public PageHeaderSAX (String tag)
    {
        m_Tag = tag;
        PageHeader pageHeader = new PageHeader();
        setPageHeader(pageHeader);
    }

    public String getTag ()
    {
        return m_Tag;
    }

    protected void setPageHeader (PageHeader pageHeader)
    {
        m_PageHeader = pageHeader;
        setChunk(m_PageHeader);
    }

    public Object getObject ()
    {
        return m_PageHeader;
    }

    protected void doStart (String name, Attributes atts)
    {
        // Attributes are read here only for the configured tag while the inherited flag is unset;
        // every other start, including a repeat of this tag, goes to ChunkSAX.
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
