/*
 * Parses the five script tags into a Script bean. Attributes on a recognized tag set the language.
 * Character data goes to an active child delegate when there is one; otherwise it is appended
 * unchanged to the script text, whitespace included. The no-argument constructor uses an empty
 * tag.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ScriptSAX extends BasicSAXDelegate {
    protected Script m_Script;
    private String m_Tag;

    public ScriptSAX() {
        this("");
    }

    public ScriptSAX(String p_Tag) {
        m_Tag = p_Tag;
        setScript(new Script());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setScript(Script p_Script ) {
        m_Script = p_Script;
    }

    public Object getObject() {
        return m_Script;
    }

    public void characters(char[] p_Ch, int p_Start, int p_Length) throws SAXException {
        // A child delegate, when active, takes the character data instead of the script.
        if ( m_Delegate != null ) {
            m_Delegate.characters (p_Ch, p_Start, p_Length );
        } else {
            // The downside to doing it this way is that white space is not otherwise
            // ignored and you can't put the test inside a CDATA section if you're
            // looking for no whitespace.
            m_Script.addText ( new String ( p_Ch, p_Start, p_Length ));
        }
    }

    protected void doStart(String p_Name, org.xml.sax.Attributes p_Attrs ) {
        // Only these five tag names supply the language. Any other tag is handled by
        // BasicSAXDelegate.
        if ( p_Name.equals ( "render-if" ) || p_Name.equals ( "on-render-begin" ) || p_Name.equals ( "on-render-end" ) || p_Name.equals ( "on-layout" ) || p_Name.equals ( "function-definitions" )) {
            initAttributes ( p_Attrs );
        } else {
            super.doStart ( p_Name, p_Attrs );
        }
    }

    protected void initAttributes(Attributes p_Attrs ) {
        m_Script.setLanguage ( p_Attrs.getValue( "language" ));
        super.initAttributes ( p_Attrs );
    }

    protected void doEnd(String p_Name) {
        super.doEnd ( p_Name );
    }
}
