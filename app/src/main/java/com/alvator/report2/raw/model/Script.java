/*
 * Holds one script's text and language, along with a cached compiled form. Text can be built up in
 * chunks with addText or replaced with setText, and either call drops m_CompiledScript so stale
 * compiled code is never paired with new text. Copies share the compiled script by reference.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.js.CompiledScript;
import com.alvator.sax.IBean;

public class Script implements IBean {
    public Script() {
    }

    public String getTagName() {
        return m_TagName;
    }

    public void setTagName(String value) {
        m_TagName = value;
    }

    public void loaded() {
        m_IsLoaded = true;
    }

    public void dispose() {
    }

    public void copyAttrs(Element p_Elem) {
        if (m_Language != null) {
            p_Elem.setAttribute("language", m_Language);
        }
    }

    /**
     * Shallow copy (no child elements).
     */
    public Object shallowCopy() throws InstantiationException,
        IllegalAccessException {
        // The copy is created from the runtime class, so subclasses copy as their own type. This
        // requires an accessible no-argument constructor.
        Script e = (Script) getClass().newInstance();
        e.m_Language = m_Language;
        e.m_CompiledScript = m_CompiledScript;

        return e;
    }

    public Script(String p_Language, String p_Text) {
        setLanguage(p_Language);
        setText(p_Text);
    }

    /**
     * Text that is only whitespace counts as empty, so "  \n" gives true, as does a null script.
     */
    public static boolean isEmpty(Script p_Script) {
        if ((p_Script == null) || (p_Script.getText().trim().length() == 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is the exact inverse of isEmpty: true only for a non-null script whose trimmed text is
     * non-empty.
     */
    public static boolean notEmpty(Script p_Script) {
        if ((p_Script != null) && (p_Script.getText().trim().length() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    public String getLanguage() {
        return m_Language;
    }

    public void setLanguage(String value) {
        m_Language = value;

        if (m_Language != null) {
            m_Language = m_Language.trim();
        }
    }

    public CompiledScript getCompiledScript() {
        return m_CompiledScript;
    }

    public void setCompiledScript(CompiledScript p_Script) {
        m_CompiledScript = p_Script;
    }

    //------------------------------------------------------------------------------
    // Script text
    //------------------------------------------------------------------------------
    public void addText(String value) {
        // Chunks are concatenated, so "ab" followed by "c" gives "abc". This lets split character
        // data accumulate.
        if (m_Text == null) {
            m_Text = value;
        } else {
            m_Text += value;
        }
        m_CompiledScript = null;
    }

    public void setText(String value) {
        m_Text = value;
        m_CompiledScript = null;

    }

    public String getText() {
        return m_Text;
    }

    /**
     * Starting from "" rather than null lets isEmpty and notEmpty trim the text without setText
     * ever having been called.
     */
    protected String m_Text = "";

    //------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------
    private String m_TagName;

    protected boolean m_IsLoaded;

    protected String m_Language;

    /**
     * The compiled form is transient and is reset on every text change, so it is rebuilt on
     * demand.
     */
    protected transient CompiledScript m_CompiledScript;

    //------------------------------------------------------------------------------
    // Deep copy
    //------------------------------------------------------------------------------
    public Script deepCopy() {
        Script dst = new Script();
        copyInto(dst);

        return dst;
    }

    /**
     * Copies the text, language and compiled script onto dst.
     */
    protected void copyInto(Script dst) {
        dst.m_Language = m_Language;
        dst.m_CompiledScript = m_CompiledScript;
        dst.m_Text = m_Text;
    }

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Script.class);

    protected static void logError(String msg) {
        m_Log.error(msg);
    }

    protected static void logError(String msg, Throwable ex) {
        m_Log.error(msg, ex);
    }

    protected static void logInfo(String msg) {
        m_Log.info(msg);
    }

    public static boolean isHidden(String p_PropertyPath) {
        return false;
    }
}
