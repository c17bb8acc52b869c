/*
 * Base for processors that rewrite a document tree. process stores the document, calls
 * startDocument, walks the tree from the root in pre-order calling processElement, and ends with
 * endDocument, which clears the stored document. Subclasses override the empty hooks, and the
 * static helpers edit attributes and apply queued child insertions.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Document;
import com.alvator.jdom.Element;

import java.util.List;

public class DocumentProcessor
{
    protected Document m_Document;

    public void process(Document document)
    {
        setDocument(document);
        startDocument();
        walkTree(document.getRootElement());
        endDocument();
    }

    public void setDocument(Document document)
    {
        m_Document = document;
    }

    /**
     * Recursive processing of the document tree.
     * Call processElement for the specified element first, and then on each child
     * of the element, and their children, etc.
     */
    public void walkTree(Element element)
    {
        // The parent is handled before its children are fetched, so children it adds to itself are
        // walked too, and a renamed element is still descended into.
        processElement(element);
        for (Element child : (List<Element>) element.getChildren())
            walkTree(child);
    }

    public void startDocument()
    {
    }

    public void processElement(Element element)
    {
    }

    public void endDocument()
    {
        m_Document = null;
    }

    //--------------------------------------------------

    protected static void convertToInt(Element element, String atName)
    {
        // Truncates toward zero: "12.7" becomes "12" and "-3.9" becomes "-3". A missing attribute
        // is left alone, and unparseable text throws NumberFormatException.
        String value = element.getAttributeValue(atName);
        if (value != null)
            element.setAttribute(atName, Integer.toString((int)Double.parseDouble(value)));
    }

    protected static void rename(Element element, String oldName, String newName)
    {
        String value = element.getAttributeValue(oldName);
        // Nothing happens when the old attribute is absent.
        if (value != null)
        {
            element.removeAttribute(oldName);
            element.setAttribute(newName, value);
        }
    }

    protected static void add(List<Add> adds)
    {
        // Appends each queued child to its parent in list order, then empties the list so it can
        // be reused.
        for (Add adelem : adds)
            adelem.parent.addContent(adelem.child);
        adds.clear();
    }

    protected static class Add
    {
        public Add(Element parent, Element child)
        {
            this.parent = parent;
            this.child = child;
        }
        public Element parent;
        public Element child;
    }
}
