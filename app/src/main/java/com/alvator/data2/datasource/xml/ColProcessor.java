/*
 * Evaluates each column's XPath against a row node and fills that column's slot in a shared value
 * array. One processor is chained per column, so column i hands off to column i+1 and the last one
 * emits the record. The constructor builds the whole chain recursively from the given index, and
 * setNamespaceContext must be called on the head before prepare so every XPath can resolve
 * prefixes. A column with GROUP merge fans out, using each matching node as context for the rest
 * of the chain, so one row node can yield several records. Other columns join matched node text
 * into one string and parse it to the column type.
 */
package com.alvator.data2.datasource.xml;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;
import com.alvator.jaxen.JaxenException;
import com.alvator.jaxen.NamespaceContext;
import com.alvator.jaxen.XPath;
import com.alvator.jaxen.dom.DOMXPath;
import com.alvator.jdom.Document;
import com.alvator.jdom.input.DOMBuilder;

import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ColProcessor 
{	
	public ColProcessor (PushContext context, XMLDataSource dataSource, int index) 
		throws JaxenException 
	{
		m_DataSource = dataSource;
		m_Index 	= index;
		m_Column 	= m_DataSource.getColumn(m_Index);
		m_DataType	= m_DataSource.getSchema().getColumnType(m_Index);
		
		// The path is substituted once, at construction; an empty result means no XPath, and
		// prepare then leaves this slot untouched and simply passes on.
		String path = context.substitute(m_DataSource.getColumn(m_Index).getXPath());
		
		if (StringUtil.notEmpty(path))
		{
		    m_XPath = buildXPath(path);
		}

		// Recursion builds the rest of the chain, so only the last column's processor has no next
		// processor.
		if ((m_Index + 1) < m_DataSource.getColumnCount())
		{
			m_Next = buildProcessor(context, m_DataSource, m_Index + 1);
		}
	}

	public void setNamespaceContext (NamespaceContext context)
	{
		if (m_XPath != null)
		{
		    m_XPath.setNamespaceContext(context);
		}

		if (m_Next != null)
		{
			 m_Next.setNamespaceContext(context);
		}
	}

	public void prepare (IProcessor processor, Node node, 
						 Object[] values) throws RuntimeException, JaxenException
	{
	    if (m_XPath != null)
	    {
	        // A node-set comes back as a List; any other result, such as a string, number or
	        // boolean, is converted with toString.
	        Object data = m_XPath.evaluate(node);
	        
	        if (data instanceof List)
	        {
	        	List<Object> nodeSet = (List<Object>) data;
	        	Merge merge = m_Column.getMerge();
	        	Iterator<Object> iterator = nodeSet.iterator();
	        	
	        	if (Merge.GROUP.equals(merge))
	        	{
	                // If there are no matching nodes, there seems to be no value here
	                // so pass on null and exit
	                if (!iterator.hasNext())
	                {
	                    noValue (processor, values);
	                    
	                    return;
	                }
	               
	                // We build a record out of each matching node, repeating values from
	                // previous calls 
	                int nextID = 0;

	                // Each matching node becomes the context for the remaining columns and
	                // completes its own record. The same values array is rewritten for every
	                // match, so the processor must copy it if it keeps it.
	                while (iterator.hasNext())
	                {
	                    Object next = iterator.next();

	                    // Items in the node-set that are not DOM nodes are skipped without
	                    // producing a record.
	                    if (next instanceof Node)
	                    {
	                        // For a LONG_ID column the slot holds the 0-based position of the
	                        // node within the group, for example 0, 1 and 2 for three matches.
	                        if (m_DataType.getTypeId() == DataType.LONG_ID)
	                        {
	                            values[m_Index] = Integer.valueOf(nextID++);
	                        }

	                        if (m_Next != null)
	                        {
	                            m_Next.prepare(processor, (Node)next, values);
	                        }
	                        else
	                        {
	                            processor.processRecord(values);
	                        }
	                    }
	                }
	                
	                // Returning here skips both the parse step and the hand-off below, because
	                // every matching node has already driven the rest of the chain.
	                return;
	        	}
	        	
	            StringBuilder buffer = new StringBuilder ();
	            
	            while (iterator.hasNext())
	            {
	            	buffer.append(nodeText((Node) iterator.next()));

	            	// Without a merge or separator only the first node's text is kept. For nodes
	            	// a, b and c with separator "," the result is "a,b,c"; without one it is "a".
	            	// No matches give "".
	            	if ((merge == null) || (merge.getSeparator() == null)) break;
	            	
	            	if (iterator.hasNext())
	            	{
	            		buffer.append(merge.getSeparator());
	            	}
	            }
	            
	            values[m_Index] = buffer.toString();
	        }
	        else
	        {
	        	values[m_Index] = data.toString();
	        }
	        
	        /*
             * Convert data to type required
	         */
	        
	        try
	        {	        	
	        	// The cast holds because both branches above store a String; a parse failure is
	        	// logged and stores null, and the record is still emitted.
	        	values[m_Index] = m_DataSource.getSchema().parse(m_DataType, (String) values[m_Index]);
	        }
	        catch (RuntimeException e)
	        {	        	
	        	m_Log.error("convertTypes: " + e.toString());
	        	
	        	values[m_Index] = null;
	        }
	    }

		// This runs for columns with and without an XPath, so a column with no path still passes
		// control down the chain.
		if (m_Next != null)
		{
			 m_Next.prepare(processor, node, values);
		}
		else
		{
            processor.processRecord(values);
		}
	}
	
	/**
	 * Nulls this slot and every later slot through the chain, then emits one record, so a GROUP
	 * column with no matches still yields a single row.
	 */
	protected void noValue(IProcessor processor, Object[] values)
	    throws RuntimeException
	{
        values[m_Index] = null;

        if (m_Next != null)
        {
            m_Next.noValue(processor, values);
        }
        else
        {
            processor.processRecord(values);
        }
	}
	
	protected XPath buildXPath (String pattern) throws JaxenException
	{
		return new DOMXPath(pattern);
	}
	
	protected ColProcessor buildProcessor (PushContext context, XMLDataSource dataSource, int index)
		throws JaxenException 
	{
		return new ColProcessor(context, dataSource, index);
	}
	
    /**
     * Deep-copies a DOM element into a new document and converts it to a JDOM document; on failure
     * it logs and returns null.
     */
    protected Document buildDocument (Element node)
    {    
        try
        {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            org.w3c.dom.Document document = documentBuilder.newDocument();
            Node parent = document.importNode(node, true);
            document.appendChild(parent);
            return new DOMBuilder().build(document);
        }
        catch (Exception e)
        {
            m_Log.error("Unable to clone subtree: " + e);
        }       
        return null;
    }
    
    /**
     * An element yields its direct text children, each trimmed and joined, ignoring nested
     * elements; for example <a> x <b>y</b> z</a> gives "xz". Attributes and text nodes give their
     * raw value, and anything else gives "".
     */
    protected String nodeText(Node node)
    {
        short type = node.getNodeType();
        if (type == Node.ELEMENT_NODE)
        {
            StringBuilder buffer = new StringBuilder();
            
            Node child = node.getFirstChild();
            
            while (child != null)
            {
                if (child instanceof Text) buffer.append(((Text)child).getNodeValue().trim());
                child = child.getNextSibling();
            }
            
            return buffer.toString();
        }
        
        if ((type == Node.ATTRIBUTE_NODE) || (node instanceof Text))
        {
            return node.getNodeValue();
        }
        
        return "";
    }
    
    protected XMLDataSource m_DataSource;
	protected int m_Index;
	protected XMLDataSource.Column m_Column;
	protected DataType m_DataType;
	protected XPath m_XPath;
	protected ColProcessor m_Next;

    protected static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ColProcessor.class); 
}
