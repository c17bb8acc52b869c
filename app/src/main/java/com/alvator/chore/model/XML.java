/*
 * Task subtype that carries an optional Document under the tag "xml". XMLSAX sets the document
 * while parsing, and XMLSAXOut reads it when writing. dispose drops it, and deepCopy gives the
 * copy its own clone of it.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * The <code>XML</code> represents a configurable piece of XML within a 
 * Chore.<br/>
 * Note : {@link #getDocument()} may be <code>null</code>.
 */
public class XML extends Task implements IBean {
	/**
	 * Null until setDocument is called, and null again after dispose.
	 */
	protected Document 	m_Document;

	public static boolean isHidden(String attrName)
	{
		return false;
	}
	
	public String getTagName()
	{
		return "xml";
	}
	
	public void loaded()
	{
		super.loaded();
		
		if(m_Document != null) {
		}
	}

	public void dispose()
	{
		if(m_Document != null) {
			m_Document = null;
		}
	}
	
	public void copyAttrs(Element elem)
	{
		super.copyAttrs(elem);
	}
	
	public Object shallowCopy() throws InstantiationException, 
		IllegalAccessException
	{
		// Adds only the cast to Task.shallowCopy, so the copy's document is whatever that method
		// leaves.
		return (XML)super.shallowCopy();
	}

	public String getTypeName() {
		return("XML");
	}
	
	public Document getDocument() { return m_Document; }
	public void setDocument(Document document) {
		m_Document = document;
	}
	
	/**
	 * Always builds a plain XML, then copies the Task fields and the document through copyInto.
	 */
	public XML deepCopy() {
		XML copy = new XML();
		copyInto(copy);
		
		return copy;
	}
	
	protected void copyInto(XML copy) {
		super.copyInto(copy);
		// A null document stays null in the copy.
		if (m_Document != null)
			copy.m_Document = (Document)m_Document.clone();
			
	}
	
}
