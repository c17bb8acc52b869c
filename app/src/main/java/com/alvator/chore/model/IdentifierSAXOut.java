/*
 * Writes an Identifier as an element carrying its name attribute, followed by a parameters wrapper
 * that holds one element per parameter. Both output overloads follow the same order: attributes,
 * then single children (none here), then repeated children. They differ only in whether the tag
 * comes from the bean or from the caller.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class IdentifierSAXOut implements IBeanSAXOut {

    public IdentifierSAXOut() {
    }

    public String getTagName() {
        return "id";
    }

    public void output(ISAXOut out, IBean bean) {
        Identifier identifier = (Identifier)bean;
        
        AttributesImpl attrs = new AttributesImpl();
        
        buildAttributes(identifier,attrs);

        out.startElement(bean.getTagName(),attrs);
        outputChild(out,identifier);
        outputChildren(out,identifier);
        out.endElement(bean.getTagName());
    }
    
    public void output(ISAXOut out, IBean bean, String tagName) {
        Identifier identifier = (Identifier)bean;
        
        AttributesImpl attrs = new AttributesImpl();
        
        buildAttributes(identifier,attrs);

        out.startElement(tagName,attrs);
        outputChild(out,identifier);
        outputChildren(out,identifier);
        out.endElement(tagName);
    }
    
    
    public void buildAttributes(Identifier identifier, AttributesImpl attrs) {
        String name = identifier.getName();
        // A null name is omitted rather than written as an empty attribute.
        if( name != null ) {
            String attr = "name";
            attrs.addAttribute("",attr,attr,"CDATA",name);
        }
    }
    
    public void outputChild(ISAXOut out, Identifier identifier) {
    }
    
    public void outputChildren(ISAXOut out, Identifier identifier) {
        // The parameters wrapper is written even when the list is empty, which gives an empty
        // element.
        out.startElement("parameters", new AttributesImpl());
        out.output(identifier.getParameterIterator());
        out.endElement("parameters");
    }
}
