/*
 * Base for named beans that carry an ordered list of Parameter objects, serialized under the id
 * tag by default. Lookup by key is a linear scan that skips disabled entries. setParameter either
 * updates the first enabled match or appends a new enabled one. Lifecycle calls fan out to every
 * parameter. shallowCopy keeps only the name, while copyInto gives the destination its own list of
 * deep-copied parameters.
 */
package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class Identifier implements IBean,IParameterHolder {

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger( Identifier.class );
    protected static void logError(String message) { m_Log.error(message); }
    protected static void logError(String message, Throwable t){ m_Log.error(message,t); }
    protected static void logInfo(String message) { m_Log.info(message); }

    
    protected boolean m_IsLoaded;
    
    public static boolean isHidden(String name) { 
        return false; 
    }
    
    public String getTagName() { 
        return "id"; 
    }

    public void loaded() {
        m_IsLoaded = true;
        // Every parameter is treated as an IBean and told it has loaded, in list order.
        for (java.util.Iterator iter = m_Parameter.iterator(); iter.hasNext();) ((IBean) iter.next()).loaded();
    }

    public void dispose() {
        if (m_Parameter != null) {
            for (java.util.Iterator iter = m_Parameter.iterator(); iter.hasNext();) ((IBean) iter.next()).dispose();
        }
        // Once disposed, the list is null, so the parameter methods throw NullPointerException
        // until setParameterList supplies a new one.
        m_Parameter = null;
    }

    public void copyAttrs(Element element) {
        if(m_Name != null) element.setAttribute("name", m_Name.toString());
    }
    
    public Object shallowCopy() throws java.lang.InstantiationException,java.lang.IllegalAccessException {
        // The reflective instance gets a fresh empty parameter list from the field initializer, so
        // the shallow copy shares no parameters.
        Identifier copy = (Identifier) this.getClass().newInstance();
        copy.m_Name = m_Name;
        return copy;
    }
    /** Returns the enabled parameter associated with the key, or null. */
    public Parameter getParameter(String key) {
        // The scan runs in list order, so when several enabled entries share a key, the earliest
        // one is returned.
        for(java.util.Iterator<Parameter> iter = getParameterIterator(); iter.hasNext();) {
            Parameter param = iter.next();
            if (param.getKey().equals(key) && param.isEnabled().booleanValue()) return param;
        }
        return null;
    }
    /** Sets the value of the named parameter. If no parameter with this key exists, a new one is added. */
    public void setParameter(String key, String value) {
        Parameter param = this.getParameter(key);
        // Lookup skips disabled entries, so a key held only by a disabled parameter gets a second,
        // enabled entry appended. For example, with [a=1 (disabled)], calling
        // setParameter("a","2") leaves [a=1 (disabled), a=2 (enabled)].
        if (param == null) {
            param = new Parameter(key, value);
            param.setEnabled(true);
            m_Parameter.add(param);
        }
        else {
            param.setValue(value);
        }
    }
    /** Returns the value of the named parameter, or null. */
    public String getParameterValue(String key) {
        Parameter param = getParameter(key);
        if( param != null && param.isEnabled().booleanValue() )
            return param.getValue();
        
        return null;
    }

    public void addParameter(Parameter parameter) { 
        m_Parameter.add(parameter); 
    }
    public void addParameter(int index, Parameter parameter) { 
        m_Parameter.add(index, parameter); 
    }
    public void addAllParameters(Collection<Parameter> allParameters) { 
        m_Parameter.addAll(allParameters); 
    }
    public int indexOfParameter(Parameter parameter) { 
        return m_Parameter.indexOf(parameter); 
    }
    public void removeParameter(Parameter parameter) { 
        m_Parameter.remove(parameter); 
    }
    public void removeAllParameters(Collection collection) { 
        m_Parameter.removeAll(collection); 
    }
    public void removeAllParameters() { 
        m_Parameter.clear(); 
    }
    /**
     * Index access ignores the enabled flag and returns whatever entry sits at that position.
     */
    public Parameter getParameter(int index) { 
        return m_Parameter.get(index); 
    }
    public int getParameterCount() { 
        return m_Parameter.size(); 
    }
    public Iterator<Parameter> getParameterIterator() { 
        return m_Parameter.iterator(); 
    }
    /**
     * Returns the live list, so edits made through it change this identifier's parameters.
     */
    public List<Parameter> getParameterList() { 
        return m_Parameter; 
    }
    public void setParameterList(List<Parameter> parameter) { 
        this.m_Parameter = parameter; 
    }
    public String getName() { 
        return m_Name; 
    }
    public void setName(String name) { 
        this.m_Name = name; 
    }

    /**Abstract method for cloning purposes.*/
    public abstract Identifier deepCopy();

    protected java.util.List<Parameter> m_Parameter = new ArrayList<Parameter>();
    protected String m_Name;

    protected void copyInto(Identifier dest) {
        dest.m_Name = m_Name; //String - no clone
        // A new list stops the destination from sharing the source's list. Each Parameter is also
        // deep-copied, so edits to one side's parameters don't reach the other.
        dest.m_Parameter = new ArrayList<Parameter>();
        for(java.util.Iterator i = m_Parameter.iterator(); i.hasNext();) {
            dest.addParameter( ((Parameter)i.next()).deepCopy());
        }
    }
}
