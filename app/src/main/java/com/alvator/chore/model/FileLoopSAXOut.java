/*
 * Serializes a FileLoop as one element whose attributes and children mirror what FileLoopSAX reads
 * back. Both output overloads build the attributes first, then open the element, write the single
 * children, write the repeated children (including each file criterion), and close it. They differ
 * only in whether the tag comes from the bean or from the caller.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class FileLoopSAXOut extends CompositeTaskSAXOut {

    public FileLoopSAXOut() {
    }

    @Override
    public String getTagName() {
        return "file-loop";
    }

    @Override
    public void output(ISAXOut out, IBean bean) {
        FileLoop fileLoop = (FileLoop)bean;
        
        AttributesImpl attrs = new AttributesImpl();
        
        buildAttributes(fileLoop,attrs);

        out.startElement(bean.getTagName(),attrs);
        outputChild(out,fileLoop);
        outputChildren(out,fileLoop);
        out.endElement(bean.getTagName());
    }
    
    @Override
    public void output(ISAXOut out, IBean bean, String tagName) {
        FileLoop fileLoop = (FileLoop)bean;
        
        AttributesImpl attrs = new AttributesImpl();
        
        buildAttributes(fileLoop,attrs);

        out.startElement(tagName,attrs);
        outputChild(out,fileLoop);
        outputChildren(out,fileLoop);
        out.endElement(tagName);
    }
    
    public void buildAttributes(FileLoop fileLoop, AttributesImpl attrs) {
        String folder = fileLoop.getFolder();
        if( folder != null ) {
            String attr = "folder";
            attrs.addAttribute("",attr,attr,"CDATA",folder);
        }
        
        String attr2 = "recursive";
        // Always written, as "Yes" or "No", the only pair FileLoopSAX maps to true and false.
        attrs.addAttribute("",attr2,attr2,"CDATA",fileLoop.isRecursive() ? "Yes" : "No");

        String parameterName = fileLoop.getParameterName();
        if( parameterName != null ) {
            String attr3 = "parameter-name";
            attrs.addAttribute("",attr3,attr3,"CDATA",parameterName);
        }
        
        // The composite task's attributes are appended after the loop's own three.
        super.buildAttributes(fileLoop, attrs);
    }
    
    public void outputChild(ISAXOut out, FileLoop fileLoop) {
        super.outputChild(out, fileLoop);
    }
    
    public void outputChildren(ISAXOut out, FileLoop fileLoop) {
        super.outputChildren(out, fileLoop);
        
        // Criteria are emitted after the superclass's children, one element per item the iterator
        // yields.
        out.output(fileLoop.getCriteriaIterator());
    }
}
