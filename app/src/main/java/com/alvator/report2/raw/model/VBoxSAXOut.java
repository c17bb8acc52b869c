/*
 * Writes a VBox as a SAX element named by the bean or by the caller, carrying only the attributes
 * and children that the box superclass produces.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class VBoxSAXOut extends BoxSAXOut
{
    public String getTagName()
    {
        return "vbox";
    }
    
    public void output(ISAXOut sax, IBean bean)
    {
        // Only VBox beans pass this cast; others throw ClassCastException before any output
        // starts.
        VBox obj = (VBox)bean;        
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(obj,atts);
        sax.startElement(bean.getTagName(),atts);
        outputChild(sax,obj);
        outputChildren(sax,obj);
        sax.endElement(bean.getTagName());
    }
    
    public void output(ISAXOut sax, IBean bean, String elementNameAs)
    {
        VBox obj = (VBox)bean;        
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(obj,atts);
        // The same name is passed to start and end, so the element stays balanced under any chosen
        // name.
        sax.startElement(elementNameAs,atts);
        outputChild(sax,obj);
        outputChildren(sax,obj);
        sax.endElement(elementNameAs);
    }
    
    /**
     * No vbox-specific attributes exist; everything comes from the box superclass.
     */
    public void buildAttributes(VBox obj, AttributesImpl atts)
    {
        super.buildAttributes(obj,atts);
    }
    
    
    public void outputChild(ISAXOut sax, VBox obj)
    {        
        super.outputChild(sax,obj);
    }
    
    public void outputChildren(ISAXOut sax, VBox obj)
    {
        super.outputChildren(sax,obj);
    }
}
