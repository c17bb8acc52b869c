/*
 * SAX handler that fills a Chunk while parsing. The opening element's attributes set the three URL
 * values, on-layout and mark children are parsed by delegate handlers whose results are stored on
 * the chunk at the matching end tag, and every other element goes to the raw-element-holder
 * handler.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class ChunkSAX extends RawElementHolderSAX
{
    protected void setChunk(Chunk chunk)
    {
        // Must be called before parsing, since every callback writes through m_Chunk.
        m_Chunk=chunk;
        setRawElementHolder(m_Chunk);
    }

    public Object getObject() {return m_Chunk;}

    protected void doStart(String localName,Attributes atts)
    {
        if(!m_AttributesInitialized && localName.equals(m_Tag))
            initAttributes(atts);
        else if (localName.equals("on-layout"))
        {
            m_Delegate=new ScriptSAX("on-layout");
        }
        else if (localName.equals("mark"))
        {
            m_Delegate=new RulerMarkSAX("mark");
        }
        else
            super.doStart(localName,atts);
    }
    protected void initAttributes(Attributes atts)
    {
        // A missing attribute yields null and leaves that value unset; setURL trims the URL.
        m_Chunk.setURL(atts.getValue("url"));
        m_Chunk.setURLDescription(atts.getValue("url-description"));
        m_Chunk.setURLTarget(atts.getValue("url-target"));
        super.initAttributes(atts);
    }

    protected void doEnd(String localName)
    {
        if (localName.equals("on-layout"))
        {
            // Takes the finished result from the delegate created at the matching start tag.
            m_Chunk.setOnLayout((Script)m_Delegate.getObject());
        }
        else if (localName.equals("mark"))
        {
            RulerMark ruler=(RulerMark)m_Delegate.getObject();
            m_Chunk.addRulerMark(ruler);
        }
        else
            super.doEnd(localName);
    }

    private String m_Tag;
    protected Chunk m_Chunk;
}
