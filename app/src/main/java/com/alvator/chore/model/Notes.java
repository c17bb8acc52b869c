/*
 * Holds the free text of a "notes" element, which starts as an empty string and grows as text
 * chunks are appended.
 */
package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Notes implements IBean {
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Notes.class);
    protected boolean m_IsLoaded;

    protected static void logError(String arg) { m_Log.error(arg); }
    protected static void logError(String arg, Throwable e) { m_Log.error(arg, e); }
    protected static void logInfo(String arg) { m_Log.info(arg); }

    public static boolean isHidden(String name) { return false; }

    public java.lang.String getTagName() {
        return "notes";
    }

    public void loaded() {
        m_IsLoaded = true;
    }

    public void dispose() {
    }

    public void copyAttrs(Element element) {
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException  {
        // Creates a fresh instance of the runtime class through its no-argument constructor and
        // copies no fields, so the copy has the default empty text.
        return (Notes)getClass().newInstance();
    }

    

    public Notes(String text) {
        setText(text);
    }

    public Notes() {
    }

    /**
     * Appending lets text that arrives in several pieces form one string, e.g. "a" then "b" gives
     * "ab". The null branch covers text that was cleared with setText(null).
     */
    public void addText(String text) {
        if (m_Text == null)
            m_Text = text;
        else
            m_Text += text;
    }

    public void setText(String text) {
        m_Text = text;
    }

    public String getText() {
        return m_Text;
    }

    protected String m_Text = "";

    public Notes deepCopy() {
        Notes clone = new Notes();
        copyInto(clone);
        return clone;
    }

    protected void copyInto(Notes clone) {

        clone.m_Text = m_Text;

    }

}
