/*
 * Parses a holder element into a Holder whose contents are whatever nested elements appear. Apart
 * from the first start tag that matches the holder's own tag, each non-empty element name is
 * looked up in BeanMap to get a delegate. When that element ends, the delegate's object is
 * appended, so the contents keep document order.
 */
package com.alvator.chore.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class HolderSAX extends BasicSAXDelegate {
    
    protected Holder m_Holder;
    private String m_Tag;

    
    
    public HolderSAX() {
        this("holder");
    }
    
    public HolderSAX( String tag ) {
        this.m_Tag = tag;
        
        setHolder( new Holder() );
    }
    
    public String getTag() {
        return m_Tag;
    }
    
    protected void setHolder( Holder holder ) {
        this.m_Holder = holder;
    }
    
    @Override
    public Object getObject() {
        return m_Holder;
    }

    @Override
    protected void doStart(String name, Attributes attrs ) {
                
        if( ! m_AttributesInitialized && name.equals( m_Tag )) {
            initAttributes(attrs);
        }
        else if( name.length() > 0 ) {
            m_Delegate = BeanMap.getSAXDelegate(name);
        }
        else {
            super.doStart(name,attrs);
        }
    }
    
    @Override
    protected void initAttributes( Attributes attrs ) {
        // A holder has no attributes of its own, so only the base handling runs.
        super.initAttributes(attrs);
    }
    
    @Override
    protected void doEnd( String name ) {
        if( name.length() > 0 ) {
            Object child = m_Delegate.getObject();
            m_Holder.addContent(child);
        }
        else {
            super.doEnd(name);
        }
    }
}
