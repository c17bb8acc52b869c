/*
 * Holds an ordered list of arbitrary nested objects, with list-style add, remove, lookup and
 * iteration methods that all act directly on one list. Lifecycle calls fan out to the contents:
 * loaded and dispose call the same method on each element in list order, treating every element as
 * an IBean. HolderSAX fills a Holder during parsing, and HolderSAXOut writes its contents back
 * out.
 */
package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;

/**
 * Stores a list of nested elements read from a SAX stream.
 */
public class Holder implements IBean {

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger( Holder.class );
    protected static void logError(String message) { m_Log.error(message); }
    protected static void logError(String message, Throwable t){ m_Log.error(message,t); }
    protected static void logInfo(String message) { m_Log.info(message); }

    
    protected boolean m_IsLoaded;
    
    public static boolean isHidden(String name) { 
        return false; 
    }
    
    public String getTagName() { 
        return "holder"; 
    }

    public void loaded() {
        m_IsLoaded = true;
        // Elements are cast to IBean, so content added through addContent that is not an IBean
        // makes this throw ClassCastException.
        for (Object val : m_Content) {
            ((IBean)val).loaded();
        }
    }

    public void dispose() {
        if (m_Content != null) {
            for (Object val : m_Content) {
                ((IBean)val).dispose();
            }
        }
        // After dispose the list is null, so the content methods throw NullPointerException until
        // setContentList supplies a new list.
        m_Content = null;
    }

    public void copyAttrs(Element element) { 
    }
    public Object shallowCopy() throws java.lang.InstantiationException,java.lang.IllegalAccessException {
        // Creates an empty instance of the runtime class by reflection, which needs an accessible
        // no-argument constructor. Content is not carried over.
        return (Holder) this.getClass().newInstance();
    }
    public void addContent(Object content) { 
        m_Content.add(content); 
    }
    public void addContent(int index, Object content) { 
        m_Content.add(index, content); 
    }
    public void addAllContents(java.util.Collection<Object> allContents) { 
        m_Content.addAll(allContents); 
    }
    public int indexOfContent(Object content) { 
        return m_Content.indexOf(content); 
    }
    public void removeContent(Object content) { 
        m_Content.remove(content); 
    }
    public void removeAllContents(java.util.Collection collection) { 
        m_Content.removeAll(collection); 
    }
    public void removeAllContents() { 
        m_Content.clear(); 
    }
    public Object getContent(int index) { 
        return m_Content.get(index);
    }
    public int getContentCount() { 
        return m_Content.size(); 
    }
    public java.util.Iterator<Object> getContentIterator() { 
        return m_Content.iterator(); 
    }
    /**
     * Returns the live list, so changes made through it change this holder.
     */
    public java.util.List<Object> getContentList() { 
        return m_Content; 
    }
    /**
     * Keeps a reference to the caller's list, so later changes made by either side are shared.
     */
    public void setContentList(java.util.List<Object> content) { 
        m_Content = content; 
    }

    
    protected java.util.List<Object> m_Content = new ArrayList<Object>();
    

    public Holder deepCopy() {
        Holder copy =  new Holder();
        copyInto(copy);
        return copy;
    }

    protected void copyInto(Holder copy) {
        throw new UnsupportedOperationException("Can't deepCopy an Object (yet)");
    }

}
