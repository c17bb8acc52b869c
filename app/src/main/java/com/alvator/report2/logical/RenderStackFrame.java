/*
 * Links one resource provider and its render context into a singly linked chain. Each lookup asks
 * this frame's provider and, on null, passes the same request to the next frame, recursing until
 * something is found or the chain ends. A null result therefore means no frame from here onward
 * had the item. Sections are read only from providers that are RawReport instances, URL resolution
 * falls back on whether a file exists rather than on null, and relative URLs never leave this
 * frame.
 */
package com.alvator.report2.logical;

import com.alvator.report2.raw.model.DataSource;
import com.alvator.report2.raw.model.IResourceProvider;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.Section;
import com.alvator.report2.raw.model.Style;
import com.alvator.repository.RMLFileObject;

public class RenderStackFrame implements IResourceProvider
{
    public RenderStackFrame(IResourceProvider provider, LogicalRenderContext context, RenderStackFrame next)
    {
        m_Provider = provider;
        m_Context = context;
        m_Next = next;
    }

    public void setNext(RenderStackFrame next)
    {
        m_Next = next;
    }

    public RenderStackFrame getNext()
    {
        return m_Next;
    }

    public LogicalRenderContext getContext()
    {
        return m_Context;
    }

    //================================ Delegation
    public DataSource getDataSource(String source)
    {
        // e.g. with frames A then B, A's data source wins whenever it has one; B is asked only
        // when A returns null.
        DataSource dataSource = m_Provider.getDataSource(source);

        if (dataSource == null && m_Next != null)
        {
            dataSource = m_Next.getDataSource(source);
        }
        return dataSource;
    }

    public Style getStyle(String style)
    {
        Style rawStyle = m_Provider.getStyle(style);
        if (rawStyle == null && m_Next != null)
        {
            rawStyle = m_Next.getStyle(style);
        }

        return rawStyle;
    }

    public PageSetup getPageSetup(String pageSetup)
    {
        PageSetup rawPageSetup = m_Provider.getPageSetup(pageSetup);
        if (rawPageSetup == null && m_Next != null)
        {
            rawPageSetup = m_Next.getPageSetup(pageSetup);
        }
        return rawPageSetup;
    }

    public RMLFileObject getFile(String fileName)
    {
        RMLFileObject fileObject = m_Provider.getFile(fileName);
        if (fileObject == null && m_Next != null)
        {
            fileObject = m_Next.getFile(fileName);
        }
        return fileObject;
    }

    public Section getSection(String name)
    {
        Section rawSection = null;
        // Providers that are not a RawReport are never asked for a section; the search goes
        // straight on to the next frame.
        if (m_Provider instanceof RawReport)
        {
            rawSection = ((RawReport)m_Provider).getSection(name);
        }
        if (rawSection == null && m_Next != null)
        {
            rawSection = m_Next.getSection(name);
        }
        return rawSection;
    }

    public String getProperty(String key)
    {
        String value = m_Provider.getProperty(key);
        if (value == null && m_Next != null)
        {
            value = m_Next.getProperty(key);
        }
        return value;
    }

    public String resolveRepositoryURL(String url)
    {
        // fall back to the next frame when this provider has no file
        // at the resolved URL
        String refUrl = m_Provider.resolveRepositoryURL(url);
        // Checks this provider for a file at the URL it resolved to; if none, the next frame's
        // resolution of the original url is used, and with no next frame this provider's answer is
        // returned even though no file exists there.
        if ((m_Provider.getFile(refUrl) == null) && (m_Next != null))
        {
            refUrl = m_Next.resolveRepositoryURL(url);
        }
        return refUrl;
    }

    public String getRelativeRepositoryURL(String url)
    {
        // Answered by this provider only, with no fallback to later frames.
        return m_Provider.getRelativeRepositoryURL(url);
    }

    //======================================== Members

    private IResourceProvider m_Provider;
    private LogicalRenderContext m_Context;
    /**
     * Null marks the end of the chain; RenderStack sets it through setNext when frames are pushed
     * or popped.
     */
    private RenderStackFrame m_Next;
}
