/*
 * Builds a PageSequence from SAX events: the first start tag matching the handler's tag supplies
 * the sequence's attributes, each "page" start tag hands parsing to a new PageSAX delegate, and
 * each "page" end tag appends that delegate's Page to the sequence. Any other tag goes to the base
 * handler.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

/**
 * This class listens for SAX events and creates the corrosponding pageSequence object.
 */
public class PageSequenceSAX extends LogicalModelElementSAX
{
	public PageSequenceSAX()
	{
        this("page-sequence");
	}

	public PageSequenceSAX(String tag)
	{
		m_Tag = tag;
		// setPageSequence also registers the new object with the base handler, so inherited
		// attributes and children land on the same instance.
		setPageSequence(new PageSequence());
	}

	public String getTag() { return m_Tag; }

	protected void setPageSequence(PageSequence ps)
	{
		m_PageSequence = ps;
		setLogicalModelElement(m_PageSequence);
	}

	public Object getObject()
	{
		return m_PageSequence;
	}

	protected void doStart(String tag, Attributes atts)
	{
		if (!m_AttributesInitialized && tag.equals(m_Tag))
		{
			initAttributes(atts); // get all the attributes
		}
        else if (tag.equals("page"))
        {
            m_Delegate = new PageSAX("page");
        }
        else
        {
            super.doStart(tag, atts);
        }
	}

	// this gets all the attributes of the pageSequence element
	protected void initAttributes(Attributes atts)
	{
		m_PageSequence.setMasterName(atts.getValue("Master_Name"));

		String mes = atts.getValue("ResetPageCount");
		// A missing attribute keeps the current value; any value but exactly "Yes" (for example
		// "yes") sets false.
		if (mes != null)
			m_PageSequence.setResetPageCount("Yes".equals(mes));

		mes = atts.getValue("KeepBlankPages");
		if (mes != null)
			m_PageSequence.setKeepBlankPages("Yes".equals(mes));
		
		super.initAttributes(atts);
	}

	protected void doEnd(String tag)
	{
        if (tag.equals("page"))
        {
            Page page = (Page)m_Delegate.getObject();
            m_PageSequence.addPage(page);
        }
        else
            super.doEnd(tag);
	}

    // MEMBERS
    protected PageSequence m_PageSequence;
	private String m_Tag;
}
