/*
 * Writes a Holder as an element with no attributes whose children are its contents. The two output
 * overloads differ only in whether the tag comes from the bean or from the caller. buildAttributes
 * and outputChild are empty hooks.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class HolderSAXOut implements IBeanSAXOut {

    public HolderSAXOut() {
    }

    public String getTagName() {
        return "holder";
    }

    public void output(ISAXOut out, IBean bean) {
        Holder holder = (Holder)bean;
        
        AttributesImpl attrs = new AttributesImpl();
        
        buildAttributes(holder,attrs);

        out.startElement(bean.getTagName(),attrs);
        outputChild(out,holder);
        outputChildren(out,holder);
        out.endElement(bean.getTagName());
    }
    
    public void output(ISAXOut out, IBean bean, String tagName) {
        Holder holder = (Holder)bean;
        
        AttributesImpl attrs = new AttributesImpl();
        
        buildAttributes(holder,attrs);

        out.startElement(tagName,attrs);
        outputChild(out,holder);
        outputChildren(out,holder);
        out.endElement(tagName);
    }
    
    public void buildAttributes(Holder holder, AttributesImpl attrs) {
    }
    
    public void outputChild(ISAXOut out, Holder holder) {
    }
    
    public void outputChildren(ISAXOut out, Holder holder) {
        // Each content element is passed to the sink in list order, which matches the order in
        // which HolderSAX appends them on reading.
        out.output(holder.getContentIterator());
    }
}
