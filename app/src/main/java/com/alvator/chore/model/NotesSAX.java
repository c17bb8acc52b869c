/*
 * Reads a "notes" element from SAX into a new Notes bean, collecting its character data as the
 * bean's text. The element has no attributes of its own, so initAttributes only calls the base
 * class.
 */
package com.alvator.chore.model;

import com.alvator.sax.BasicSAXDelegate;

public class NotesSAX extends BasicSAXDelegate {
    private String m_Tag;

    public NotesSAX() {
        this("notes");
    }

    public NotesSAX(String tag) {
        super();
        m_Tag = tag;
        setNotes(new Notes());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setNotes(Notes node) {
        m_Notes = node;
    }

    public Object getObject() {
        return m_Notes;
    }

    protected Notes m_Notes;

    public void characters(char[] ch, int start, int length)
    throws org.xml.sax.SAXException
    {
        // While a nested delegate is active, characters go to it. Otherwise each chunk is
        // appended, since a SAX parser may split one text run across several calls.
        if (m_Delegate != null)
            m_Delegate.characters(ch, start, length);
        else
            m_Notes.addText(new String(ch, start, length));
    }

    protected void doStart(String name, org.xml.sax.Attributes atts) {
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(atts);
        } else {
            super.doStart(name, atts);
        }
    }

    protected void initAttributes(org.xml.sax.Attributes attributes) {

        super.initAttributes(attributes);
    }

    protected void doEnd(String name) {
        super.doEnd(name);
    }

}
