/*
 * Parses the shared parts of an identifier element into the Identifier that a subclass supplies
 * through setIdentifier. It reads the name attribute and handles each nested param element. A
 * ParameterSAX delegate builds each param, and the result is appended on its end tag, in document
 * order.
 */
package com.alvator.chore.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class IdentifierSAX extends BasicSAXDelegate {
    
    protected Identifier m_Identifier;
    private String m_Tag;

    
    /**
     * Must be called before parsing starts, since initAttributes and doEnd write into this object.
     */
    protected void setIdentifier( Identifier id ) {
        this.m_Identifier = id;
    }
    
    @Override
    public Object getObject() {
        return m_Identifier;
    }

    @Override
    protected void doStart(String name, Attributes attrs ) {
                
        // m_Tag is private and never set, so this branch does not match; each subclass matches its
        // own tag and reaches initAttributes through super.
        if( ! m_AttributesInitialized && name.equals( m_Tag )) {
            initAttributes(attrs);
        }
        else if( name.equals( "param" )) {
            m_Delegate = new ParameterSAX("param");
        }
        else {
            super.doStart(name,attrs);
        }
    }
    
    @Override
    protected void initAttributes( Attributes attrs ) {

        // A missing name attribute stores null.
        m_Identifier.setName(attrs.getValue("name"));
        super.initAttributes(attrs);
    }
    
    @Override
    protected void doEnd( String name ) {
        if( name.equals( "param" )) {
            Parameter param = (Parameter)m_Delegate.getObject();
            m_Identifier.addParameter(param);
        }
        else {
            super.doEnd(name);
        }
    }
}
