/*
 * Writes a View as a SAX element under the bean's tag or a caller-given name, with attributes and
 * children produced entirely by the raw element output superclass.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ViewSAXOut extends  RawElementSAXOut
{
    
    public String getTagName()
    {
        return "view";
    }
    
    public void output(ISAXOut sax, IBean bean)
    {
        // Only View beans pass this cast; others throw ClassCastException before any output
        // starts.
        View obj = (View)bean;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(obj,atts);
        sax.startElement(bean.getTagName(),atts);
        outputChild(sax,obj);
        outputChildren(sax,obj);
        sax.endElement(bean.getTagName());
    }
    
    public void output(ISAXOut sax, IBean bean, String elementNameAs)
    {
        View obj = (View)bean;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(obj,atts);
        // Same steps as the other overload; only the element name differs, and end uses the same
        // name as start.
        sax.startElement(elementNameAs,atts);
        outputChild(sax,obj);
        outputChildren(sax,obj);
        sax.endElement(elementNameAs);
    }
    
    public void buildAttributes(View obj, AttributesImpl atts)
    {
        // No view-specific attributes exist, so the list holds only what the superclass adds.
        super.buildAttributes(obj,atts);
    }
    
    public void outputChild(ISAXOut sax, View obj)
    {
        super.outputChild(sax,obj);
    }
    
    public void outputChildren(ISAXOut sax, View obj)
    {
        super.outputChildren(sax,obj);
    }
}
