/*
 * Passes each lifecycle call on to a list of processors in the order they were added. Running it
 * therefore performs one tree walk in which every element reaches each member's processElement in
 * turn. setDocument is forwarded rather than stored, so the composite's own m_Document stays
 * unset.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Document;
import com.alvator.jdom.Element;

import java.util.ArrayList;
import java.util.List;

public class CompositeDocumentProcessor
extends DocumentProcessor
{
    public CompositeDocumentProcessor add(DocumentProcessor processor)
    {
        // Returns this so additions can be chained.
        m_Processors.add(processor);
        return this;
    }

    @Override
    public void setDocument(Document document)
    {
        for (DocumentProcessor processor : m_Processors)
            processor.setDocument(document);
    }

    @Override
    public void startDocument()
    {
        for (DocumentProcessor processor : m_Processors)
            processor.startDocument();
    }

    @Override
    public void processElement(Element element)
    {
        for (DocumentProcessor processor : m_Processors)
            processor.processElement(element);
    }

    @Override
    public void endDocument()
    {
        for (DocumentProcessor processor : m_Processors)
            processor.endDocument();
    }

    protected List<DocumentProcessor> m_Processors = new ArrayList<DocumentProcessor>();
}
