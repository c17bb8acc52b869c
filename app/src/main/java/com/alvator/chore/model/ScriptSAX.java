/*
 * Parses a script element into a Script. Attributes are read from the first start of its own tag.
 * Character data outside any nested delegate is appended to the script text, so split chunks join
 * in order; while a delegate is active, characters go to it instead.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScriptSAX
    extends    TaskSAX
{

// Constructors/Finalizer

    public ScriptSAX() {

        this("script");

    }


    public ScriptSAX(
        String tag
    ) {

        m_Tag = tag;
        setScript(new Script());

    }


// Accessors/Mutators

    public String getTag() {

        return m_Tag;

    }


// Overrides

    protected void setScript(Script task) {

        m_Script = task;
        setTask(task);

    }


    public Object getObject() {

        return m_Script;

    }


    public void characters(char[] ch, int start, int length)
        throws SAXException
    {

        if (m_Delegate != null) {
            m_Delegate.characters(ch, start, length);
        }
        else {
            // All characters are kept, including line breaks and leading or trailing whitespace.
            String text =
                new String(ch, start, length);
            m_Script.addText(text);
        }

    }


    protected void doStart(
        String localName,
        Attributes attributes
    ) {

        if (!m_AttributesInitialized) {
            if (localName.equals(m_Tag)) {
                initAttributes(attributes);
                return;
            }
        }
        super.doStart(
            localName,
            attributes);

    }


    protected void initAttributes(Attributes attributes) {

        // Stores whatever the attribute holds. When the attribute is absent this stores null,
        // replacing the "javascript" default, and ScriptSAXOut then leaves the language attribute
        // out.
        m_Script.setLanguage(
            attributes.getValue("language"));

        super.initAttributes(attributes);

    }


    protected void doEnd(
        String localName
    ) {

        super.doEnd(localName);

    }


// Data Members

    protected Script m_Script;

    private String m_Tag;

}
