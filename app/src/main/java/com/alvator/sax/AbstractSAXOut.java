/*
 * Emits a whole SAX document through a ContentHandler from one value, all inside the constructor:
 * startDocument, an optional prefix mapping, output of the value, the end of the mapping, then
 * endDocument. output sends beans to a bean outputter and other objects to a base outputter, both
 * looked up by the subclass. These outputters call back startElement, characters and endElement,
 * and every element is named with the one namespace URI and prefix fixed at construction. With
 * indenting on, a newline plus indentation is sent as ignorable whitespace, except inside
 * xml:space="preserve" subtrees. SAXExceptions are logged through getLog instead of being thrown,
 * and since the constructor calls the subclass's lookups and getLog, those must not depend on
 * subclass fields.
 */
package com.alvator.sax;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Namespace;
import com.alvator.sax.util.EntityResolver;
import com.alvator.sax.util.LocalEntityResolver;

import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Abstract base class for SAX output.
 */
public abstract class AbstractSAXOut implements ISAXOut
	{
	/**
	 * The namespace bound to the xml prefix, used to read xml:space.
	 */
	private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";

	private final ContentHandler m_ContentHandler;

	private final Namespace m_Namespace;

	private final String m_URI;

	private final String m_Prefix;

	public AbstractSAXOut(ContentHandler p_ContentHandler, Object p_Value,
					boolean p_Indent, Namespace p_Namespace)
		{
		m_IsIndenting = p_Indent;
		m_Namespace = p_Namespace;

		if (m_Namespace != null)
			{
			m_URI = m_Namespace.getURI();
			// A prefix such as "rpt" becomes "rpt:", so element "row" gets the qualified name
			// "rpt:row". An empty prefix leaves qualified names equal to local names.
			m_Prefix = m_Namespace.getPrefix().length() > 0 ? m_Namespace.getPrefix()+":" : "";
			}
		else
			{
			m_URI = "";
			m_Prefix = "";
			}
		m_EntityResolver = new LocalEntityResolver();

		m_ContentHandler = p_ContentHandler;

		try
			{
			m_ContentHandler.startDocument();
			if (m_Namespace != null)
				startPrefixMapping(m_Namespace);
			//-- code to write contents here
			if (p_Value != null)
				output(p_Value);
			if (m_Namespace != null)
				endPrefixMapping(m_Namespace);
			m_ContentHandler.endDocument();
			}
		catch (SAXException e)
			{
			// A failure anywhere in the sequence is logged under "Main" and the remaining events,
			// including endDocument, are skipped.
			processError("Main", e);
			}
		}

	public void startPrefixMapping(Namespace p_Namespace)
			throws SAXException
		{
		m_ContentHandler.startPrefixMapping(p_Namespace.getPrefix(), p_Namespace.getURI());
		}

	public void endPrefixMapping(Namespace p_Namespace)
			throws SAXException
		{
        m_ContentHandler.endPrefixMapping(p_Namespace.getPrefix());
		}

	public void startElement(String p_LocalName, Attributes p_Atts)
			{
			try
				{
				// The preserve flag is set before start(), so start() counts this element as the
				// first of the preserved subtree and sends no whitespace before it.
				String l_Space = p_Atts.getValue(XML_URI, "space");
				if (l_Space != null && l_Space.equals("preserve"))
					m_Preserve = true;
				if (m_IsIndenting)
					start();
				m_ContentHandler.startElement(m_URI, p_LocalName, m_Prefix+p_LocalName, p_Atts);
				}
			catch (SAXException e)
				{
				processError("startElement("+p_LocalName+")", e);
				}
			}

	public void characters(String p_String)
			{
			try
				{
				// The whole string goes out as one characters event; it does not change
				// m_LastWasStart.
				m_ContentHandler.characters(p_String.toCharArray(), 0, p_String.length());
				}
			catch (SAXException e)
				{
				processError("characters", e);
				}
			}

	public void endElement(String p_LocalName)
			{
			try
				{
				if (m_IsIndenting)
					end();
				m_ContentHandler.endElement(m_URI, p_LocalName, m_Prefix+p_LocalName);
				}
			catch (SAXException e)
				{
				processError("endElement("+p_LocalName+")", e);
				}
			}

	/**
	 * Output an object through the outputter looked up for it.
	 *
	 * @see IBeanSAXOut - outputs beans
	 * @see IBaseSAXOut - outputs other objects
	 */
	public void output(Object p_Object)
		{
		// Null values, and values for which no outputter is found, produce no output.
		if (p_Object != null)
			{
			if (p_Object instanceof IBean)
				{
				IBean l_Bean = (IBean)p_Object;
				IBeanSAXOut l_BeanSAXOut = lookupBeanOutputter(l_Bean);
				if (l_BeanSAXOut != null)
					l_BeanSAXOut.output(this, l_Bean);
				}
			else
				{
				IBaseSAXOut l_BaseSAXOut = lookupBaseOutputter(p_Object);
				if (l_BaseSAXOut != null)
					l_BaseSAXOut.output(this, p_Object);
				}
			}
		}

	public void output(Object p_Object, String p_Name)
		{
		if (p_Object != null)
			{
			if (p_Object instanceof IBean)
				{
				IBean l_Bean = (IBean)p_Object;
				IBeanSAXOut l_BeanSAXOut = lookupBeanOutputter(l_Bean);
				if (l_BeanSAXOut != null)
					l_BeanSAXOut.output(this, l_Bean, p_Name);
				}
			else
				{
				IBaseSAXOut l_BaseSAXOut = lookupBaseOutputter(p_Object);
				if (l_BaseSAXOut != null)
					l_BaseSAXOut.output(this, p_Object, p_Name);
				}
			}
		}

	public void output(Iterator<?> p_Iter)
		{
		while (p_Iter.hasNext())
			output(p_Iter.next());
		}

	public EntityResolver getEntityResolver()
		{
		return m_EntityResolver;
		}

	public void setObject(String p_Id, Object p_Object)
		{
		m_EntityResolver.setObject(p_Id, p_Object);
		}

	public String getKey(String p_Id)
		{
		return m_EntityResolver.getKey(p_Id);
		}

	public ContentHandler getContentHandler()
		{
		return m_ContentHandler;
		}

	// Helper methods

	public abstract ElxLoggerJ getLog();

	protected abstract IBeanSAXOut lookupBeanOutputter(IBean p_Bean);

	protected abstract IBaseSAXOut lookupBaseOutputter(Object p_Object);

	private void start()
			throws SAXException
		{
		// Inside a preserved subtree only the nesting is counted; depth and whitespace are left
		// alone, so text stays as written.
		if (m_Preserve)
			m_PreserveDepth++;
		else
			{
			// The root element gets no leading whitespace; at depth 2 the whitespace is the
			// newline followed by four spaces.
			if (m_Depth > 0)
				{
				StringBuffer s = new StringBuffer();
				s.append(NL);
				for (int i = 0; i < m_Depth; i++)
					s.append(m_Indent);
				String l_Indent = s.toString();
				m_ContentHandler.ignorableWhitespace(l_Indent.toCharArray(), 0, l_Indent.length());
			    }
			m_Depth++;
			m_LastWasStart = true;
		    }
		}

	private void end()
			throws SAXException
		{
		if (m_Preserve)
			{
			m_PreserveDepth--;
			// Reaching zero closes the element that turned preserve on, so indenting resumes after
			// it.
			if (m_PreserveDepth == 0)
				m_Preserve = false;
		    }
		else
	        {
	        m_Depth--;
	        // If the last event was a start, the element has no child elements and its end tag
	        // stays on the same line. For <a><b><c/></b></a>, closing c sends nothing and closing
	        // b sends a newline and two spaces.
	        if (m_Depth > 0 && !m_LastWasStart)
	            {
	            StringBuffer s = new StringBuffer();
	            s.append(NL);
	            for (int i = 0; i < m_Depth; i++)
	                s.append(m_Indent);
	            String l_Indent = s.toString();
	            m_ContentHandler.ignorableWhitespace(l_Indent.toCharArray(), 0, l_Indent.length());
			    }
	        m_LastWasStart = false;
		    }
		}

	private void processError(String p_Method, Throwable p_Throwable)
		{
		getLog().error(p_Method+" "+p_Throwable.toString());
		}

	private final String m_Indent = "  ";

	private final boolean m_IsIndenting;

	private final LocalEntityResolver m_EntityResolver;

	/**
	 * Nesting depth of open elements outside preserved subtrees, and so the number of indent
	 * units.
	 */
	private int m_Depth;

	private boolean m_LastWasStart;

	private boolean m_Preserve;

	/**
	 * Open elements in the current preserved subtree, counting the one that carried xml:space.
	 */
	private int m_PreserveDepth;

	private static final String NL = System.getProperty("line.separator");

	}
