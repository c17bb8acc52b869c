/*
 * Base for logical model beans. It holds an optional Id, a reference to the raw model element, and
 * a loaded flag. shallowCopy builds a new instance of the runtime class through its no-argument
 * constructor; copyInto lets a subclass's deepCopy fill in the shared fields.
 */
package com.alvator.report2.logical.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.sax.IBean;

public abstract class LogicalModelElement implements IBean
{
    protected static void logError(String msg) {m_Log.error(msg);}
    protected static void logError(String msg, Throwable error) {m_Log.error(msg,error);}
    protected static void logInfo(String msg) {m_Log.info(msg);}

    protected String m_Id;
    /**
     * Transient, so Java serialisation skips it. Copies share this same reference rather than
     * getting a new raw element.
     */
    protected transient RawModelElement m_Raw;
    protected boolean m_IsLoaded;

    public static boolean isHidden(String attrName) { return false; }

    public String getTagName() {return "log";}
    public void loaded() {m_IsLoaded = true;}
    public void dispose() {};

    /**
     * Only Id is written, and only when it is set.
     */
    public void copyAttrs(Element e) {
	if (m_Id != null)
	    e.setAttribute("Id", m_Id);
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        // The concrete class needs an accessible no-argument constructor, or newInstance throws.
        // m_IsLoaded is not copied, so the copy starts with it false.
        LogicalModelElement copy = (LogicalModelElement) getClass().newInstance();
        copy.m_Id = m_Id;
        copy.m_Raw = m_Raw;
        return copy;
    }

    public String getId() {return m_Id;}
    public void setId(String id) {m_Id = id;}

    public RawModelElement getRaw() {return m_Raw;}
    public void setRaw(RawModelElement raw) {m_Raw = raw;}

    public abstract LogicalModelElement deepCopy();

    protected void copyInto(LogicalModelElement copy) {
        copy.m_Id = m_Id;
        copy.m_Raw = m_Raw;
    }

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LogicalModelElement.class);
}
