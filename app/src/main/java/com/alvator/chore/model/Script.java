/*
 * Script is a task carrying a language name and a body of text. The language starts as
 * "javascript" in both constructors and the text starts empty. Text can be replaced or appended
 * to, which lets a parser build the body from several character chunks. copyAttrs, shallowCopy and
 * deepCopy all carry the language, and deepCopy also carries the text.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Script
    extends    Task
    implements IBean
{

// Constants

    public static final String JAVASCRIPT = "javascript";

// Constructors/Finalizer

    public Script() {

        m_Language = "javascript";

    }


// Operations

    /**
     * <code>getTagName</code>
     *
     *
     * @return Value.
     */
    public String getTagName() {
        return "script";
    }


    public void loaded() {

        super.loaded();

    }


    public void dispose() {

    }


    public void copyAttrs(Element element) {

        if (m_Language != null) {
            // The language goes on the element before the base attributes are written.
            element.setAttribute("language", m_Language);
        }
        super.copyAttrs(element);

    }


    /**
     * <code>shallowCopy</code>
     *
     * @exception InstantiationException
     * @exception IllegalAccessException
     * @return Object
     */
    public Object shallowCopy()
        throws InstantiationException, IllegalAccessException
    {

        Script copy =
            (Script) super.shallowCopy();
        // Only the language is set here on top of the base copy.
        copy.m_Language = m_Language;

        return copy;

    }


    public static boolean isHidden(String name) {

        return false;

    }


    /**
     * Uses the same default language as the no-argument constructor, but sets the text outright.
     */
    public Script(String text) {

        m_Language = "javascript";
        setText(text);

    }


    /**
     * <code>getTypeName</code>
     *
     *
     * @return Value.
     */
    public String getTypeName() {

        return "Script";

    }


    public String getLanguage() {

        return m_Language;

    }


    public void setLanguage(String _language) {

        m_Language = _language;

    }


    /**
     * Appends rather than replaces because character data may arrive in pieces; for example "var
     * x" then " = 1" gives "var x = 1". The null branch matters only after setText(null), since
     * the field starts as "".
     */
    public void addText(String text) {

        if (m_Text == null) {
            m_Text = text;
        }
        else {
            m_Text += text;
        }

    }

    public void setText(String text) {

        m_Text = text;

    }


    public String getText() {

        return m_Text;

    }


    public Script deepCopy() {

        // A fresh Script starts with the default language. copyInto then overwrites both the
        // language and the text, null included.
        Script copy = new Script();
        copyInto(copy);

        return copy;

    }


// Implementation

    protected void copyInto(Script copy) {

        super.copyInto(copy);

        // Copy language
        copy.m_Language = m_Language;

        // Copy text
        copy.m_Text = m_Text;

    }


// Data Members

    protected String m_Language;

    protected String m_Text = "";

}
