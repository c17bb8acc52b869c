/*
 * Turns an XML, HTML or EDIFACT input into records for a listener, selecting row nodes with a root
 * XPath and running a ColProcessor chain over each. run loads the document from the setXML text
 * when present, or otherwise from the substituted URL. It binds a namespace context built from the
 * document element to both the root XPath and the column chain. It then sends startData, one
 * prepare call per row node, and endData, which is sent even when processing throws. The chain
 * calls back processRecord, which copies the shared value array into a fresh record before passing
 * it on.
 */
package com.alvator.data2.datasource.xml;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.arch.util.URLLoader;
import com.alvator.arch.xml.DefaultNamespaceStripper;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;
import com.alvator.edifact.Parser;
import com.alvator.jaxen.JaxenException;
import com.alvator.jaxen.XPath;
import com.alvator.jaxen.dom.DOMXPath;
import com.alvator.jdom.input.SAXHandler;
import com.alvator.jdom.output.DOMOutputter;
import com.alvator.util.FileUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * DomProcessor - Build data set from an XML source
 */

public class DomProcessor implements IProcessor
{	
	public DomProcessor (XMLDataSource dataSource,
                        PushContext context,
                        DataListener listener)
	{
		m_DataSource = dataSource;
		m_Context = context;
		m_DataListener = listener;
        // The root path is substituted here and substituted once more in run before it is
        // compiled.
        m_RootXPath = m_Context.substitute(m_DataSource.m_RootXPath);
        m_Columns = m_DataSource.m_Columns;
        m_Schema = m_DataSource.m_Schema;
	}
	
    public void setXML (String xml)
    {
        m_XML = xml;
    }
    
	public void run ()
	    throws RuntimeException
	{
		try
		{
		    // With no columns the listener still gets startData and endData, but no records and no
		    // document is loaded.
		    if (m_DataSource.getColumnCount() > 0)
		    {
	            String substitutedRootXPath = m_Context.substitute(m_RootXPath);
	            
	            m_Log.debug("root path: " + substitutedRootXPath);
	            
	            XPath rootXPathProcessor = new DOMXPath(substitutedRootXPath);
	
	            // This URL is not substituted and is used only in the log messages below.
	            String url = m_DataSource.getURL();

			    Document document = loadDocument();
			    ColProcessor columnProcessor = 
						new ColProcessor (m_Context, m_DataSource, 0);
				
			    // Prefixes for both the root XPath and every column XPath are resolved through a
			    // context built from the document's root element.
			    ElxNamespaceContext namespaceContext = 
			            new ElxNamespaceContext(document.getDocumentElement());
			    
                rootXPathProcessor.setNamespaceContext(namespaceContext);
				columnProcessor.setNamespaceContext(namespaceContext);

				List nodeList = rootXPathProcessor.selectNodes(document);
				
                m_Log.debug("startData: " + url);
				m_DataListener.startData(m_DataSource);
	
				try
				{
					// One array serves every row: the column chain overwrites it in place and
					// processRecord copies it for each record.
					Object[] values = new Object[m_Columns.length];
					
					for (Iterator li = nodeList.iterator(); li.hasNext();)
					{
						columnProcessor.prepare(this, 
	                						    (Node) li.next(), 
	                						    values);
					}
				}
				finally
				{
				    m_Log.debug("endData: " + url);
					m_DataListener.endData(m_DataSource);
				}
		    }
		    else
		    {
                try
                {
                    // No columns, so no records
                    m_DataListener.startData(m_DataSource);
                }
                finally
                {
                    m_DataListener.endData(m_DataSource);
                }
		    }
		}
		catch (JaxenException e)
		{
			m_Log.error("Error configuring XPaths: " + e.toString(), e);
			
			throw new RuntimeException("Error configuring XPaths: " + 
									   e.toString(), e);
		}
	}
	
	@Override
	public void processRecord(Object[] values) throws RuntimeException
	{
	    // The copy is needed because the column chain keeps rewriting the same array, and GROUP
	    // columns emit several records from it.
	    Object[] rowValues = new Object[values.length];
	    System.arraycopy(values, 0, rowValues, 0, rowValues.length);
        DataRecord record = new DataRecord(m_Schema, rowValues);
        m_DataListener.processRecord(record);
	}
    
    protected Document loadDocument () throws RuntimeException
    {
        try
        {
            DocumentBuilderFactory 
        		documentBuilderFactory = DocumentBuilderFactory.newInstance();
            
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setNamespaceAware(true);
            // no external entities or external DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            
            // Inline text set through setXML takes precedence over the URL.
            if (StringUtil.notEmpty(m_XML))
            {
                // HTML is parsed by TagSoup, with DefaultNamespaceStripper placed in front of the
                // JDOM SAX handler; DOMOutputter then converts the JDOM result to a W3C DOM for
                // the DOM-based XPaths.
                if (m_DataSource.isHTML())
                {
                    XMLReader parser = newHTMLParser();
                    SAXHandler saxHandler = new SAXHandler();
                    parser.setContentHandler(new DefaultNamespaceStripper(saxHandler));
                    InputSource inputSource = new InputSource(new StringReader(m_XML));
                    parser.parse(inputSource);
                    return new DOMOutputter().output(saxHandler.getDocument());
                }
                
                if (m_DataSource.isEDIFACT())
                {
                	// The EDIFACT parser builds a JDOM document, which is converted to DOM in the
                	// same way.
                	Parser parser = new Parser (new StringReader(m_XML));

                	return new DOMOutputter().output(parser.getDocument());
                }
                
                // Only plain XML goes through the factory configured above; the HTML and EDIFACT
                // parsers do not use it.
                DocumentBuilder documentBuilder = 
                    documentBuilderFactory.newDocumentBuilder();
    
                InputSource inputSource = new InputSource(new StringReader(m_XML));
    
                return documentBuilder.parse(inputSource);
            }
            
            String url = m_Context.substitute(m_DataSource.getURL());
            
            InputStream urlStream = URLLoader.getInputStream(url);
            try
            {
                InputSource inputSource = new InputSource(urlStream);
                // Setting the system ID lets relative references inside the document resolve
                // against the URL.
                inputSource.setSystemId(url);
                
                if (m_DataSource.isHTML())
                {
                    XMLReader parser = newHTMLParser();
                    SAXHandler saxHandler = new SAXHandler();
                    parser.setContentHandler(new DefaultNamespaceStripper(saxHandler));
                    parser.parse(inputSource);
                    return new DOMOutputter().output(saxHandler.getDocument());
                }
                
                if (m_DataSource.isEDIFACT())
                {
                	// The EDIFACT parser reads the raw byte stream of the opened URL.
                	Parser parser = new Parser (inputSource.getByteStream());

                	return new DOMOutputter().output(parser.getDocument());
                }
                
                // The cache is consulted only for plain XML from a URL, after the stream is
                // opened. A hit returns this thread's stored document, and a freshly parsed
                // document is not added to the cache.
                Document document = DocumentCache.lookup(url);
                
                if (document != null)
                {
                    return document;
                }
                
                m_Log.debug("Loading document: " + url);
                
                document = documentBuilderFactory.newDocumentBuilder().parse(inputSource);
                
                m_Log.debug("Loading complete: " + url);
        
                return document;
            }
            finally
            {
                // The stream is closed on every path, including a cache hit and a parse error.
                FileUtil.close(urlStream);
            }
        }
	    catch (Exception e)
	    {
	        m_Log.error("LoadDocument error: " + e.toString(), e);

	        // Every load failure is logged and rethrown unchecked with its cause.
	        throw new RuntimeException("LoadDocument error: " + e.toString(), e);
	    }
    }
    
    private static XMLReader newHTMLParser() throws ClassNotFoundException
    {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        
        try
        {
            // TagSoup is looked up by name through the thread's context class loader, so it needs
            // to be present only when an HTML source is loaded; any load or instantiation failure
            // becomes a ClassNotFoundException.
            Class clazz = classLoader.loadClass("org.ccil.cowan.tagsoup.Parser");
            
            return (XMLReader)clazz.newInstance();
        }
        catch (Exception e)
        {
            throw new ClassNotFoundException("Can't instantiate org.ccil.cowan.tagsoup.Parser", e);
        }
    }

    private XMLDataSource m_DataSource;
    private PushContext m_Context;
    private DataListener m_DataListener;
    private String m_RootXPath;
    private DataSchema m_Schema;
    private XMLDataSource.Column[] m_Columns;
    /**
     * Inline document text; when non-empty it is parsed instead of fetching the URL.
     */
    private String m_XML;

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DomProcessor.class); 
}
