/*
 * A SAX handler that passes each callback it overrides straight on to a wrapped DefaultHandler,
 * changing only element events. For startElement and endElement, an element whose local name
 * equals its qualified name (no prefix) is passed on with a null namespace URI; prefixed elements
 * keep their URI. Attributes, prefix mappings, text, entities and errors go through unchanged.
 * Object methods also delegate, so the wrapper compares, hashes and prints as the wrapped handler.
 */
package com.alvator.arch.xml;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Removes the namespace URI from unprefixed elements (local name equal to the
 * qualified name) before passing the events on to another handler.
 */
public class DefaultNamespaceStripper extends DefaultHandler
{

  /**
   * Constructor for DefaultNamespaceStripper
   */
  public DefaultNamespaceStripper(DefaultHandler h)
  {
    // A null handler is accepted here, but then every later callback throws NullPointerException.
    this.m_Handler = h;
  }

  public void characters(char[] ch, int start, int length) throws SAXException
  {
    m_Handler.characters(ch, start, length);
  }

  public void endDocument() throws SAXException
  {
    m_Handler.endDocument();
  }

  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    String namespace;
    // Example: qName "item" with localName "item" sends null; qName "x:item" with localName "item"
    // keeps uri. A null localName also keeps uri.
    if (localName != null && localName.equals(qName)) namespace = null;
    else namespace = uri;

    m_Handler.endElement(namespace, localName, qName);
  }

  public void endPrefixMapping(String prefix) throws SAXException
  {
    m_Handler.endPrefixMapping(prefix);
  }

  /**
   * equals and hashCode both delegate to the same object, so they stay consistent with each other.
   */
  public boolean equals(Object o)
  {
    return m_Handler.equals(o);
  }

  public void error(SAXParseException e) throws SAXException
  {
    m_Handler.error(e);
  }

  public void fatalError(SAXParseException e) throws SAXException
  {
    m_Handler.fatalError(e);
  }

  public int hashCode()
  {
    return m_Handler.hashCode();
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {
    m_Handler.ignorableWhitespace(ch, start, length);
  }

  public void notationDecl(String name, String publicId, String systemId) throws SAXException
  {
    m_Handler.notationDecl(name, publicId, systemId);
  }

  public void processingInstruction(String target, String data) throws SAXException
  {
    m_Handler.processingInstruction(target, data);
  }

  public InputSource resolveEntity(String publicId, String systemId) throws SAXException
  {
    // The catch covers both IOException and SAXException from the wrapped resolver. Each is
    // rethrown as a new SAXException that carries only the original's text.
    try
    {
      return m_Handler.resolveEntity(publicId, systemId);
    }
    catch (Exception e)
    {
      throw new SAXException("Nested IO Exception " + e);
    }
  }

  public void setDocumentLocator(Locator locator)
  {
    m_Handler.setDocumentLocator(locator);
  }

  public void skippedEntity(String name) throws SAXException
  {
    m_Handler.skippedEntity(name);
  }

  public void startDocument() throws SAXException
  {
    m_Handler.startDocument();
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    String namespace;
    // This is the same rule as endElement, so the start and end events of one element carry the
    // same namespace.
    if (localName != null && localName.equals(qName)) namespace = null;
    else namespace = uri;

    m_Handler.startElement(namespace, localName, qName, attributes);
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    m_Handler.startPrefixMapping(prefix, uri);
  }

  public String toString()
  {
    return m_Handler.toString();
  }

  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
    throws SAXException
  {
    m_Handler.unparsedEntityDecl(name, publicId, systemId, notationName);
  }

  public void warning(SAXParseException e) throws SAXException
  {
    m_Handler.warning(e);
  }

  /**
   * This field is set once by the constructor and used by every callback.
   */
  private DefaultHandler m_Handler;
}
