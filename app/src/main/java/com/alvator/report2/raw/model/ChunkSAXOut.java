/*
 * Writes a Chunk as SAX events. The start element carries the locally set URL attributes, followed
 * by the superclass single children, the on-layout script, the superclass children and then a
 * ruler element wrapping the ruler marks, and finally the end element. The two output methods
 * differ only in whether the tag comes from the bean or from the caller.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ChunkSAXOut extends RawElementHolderSAXOut
{
    public String getTagName() {return "chunk";}

    public void output(ISAXOut out,IBean bean)
    {
        Chunk chunk=(Chunk)bean;
        AttributesImpl atts=new AttributesImpl();

        buildAttributes(chunk,atts);

        out.startElement(bean.getTagName(),atts);

        outputChild(out,chunk);

        outputChildren(out,chunk);

        out.endElement(bean.getTagName());
    }
    public void output(ISAXOut out,IBean bean,String tag)
    {
        Chunk chunk=(Chunk)bean;
        AttributesImpl atts=new AttributesImpl();

        buildAttributes(chunk,atts);

        out.startElement(tag,atts);

        outputChild(out,chunk);

        outputChildren(out,chunk);

        out.endElement(tag);
    }

    public void buildAttributes(Chunk chunk,AttributesImpl atts)
    {
        String attrValue;

        // offset + 1 - 1 is the URL slot. Only local values are read, so style defaults are never
        // written, and after reloading those values come from the default chain again.
        attrValue=(String)chunk.getLocalPropertyValue(Chunk.getIndexOffset()+1-1);
        if(attrValue!=null)
        {
            String attrName="url";
            atts.addAttribute("",attrName,attrName,"CDATA",attrValue);
        }

        attrValue=(String)chunk.getLocalPropertyValue(Chunk.getIndexOffset()+2-1);
        if(attrValue!=null)
        {
            String attrName="url-description";
            atts.addAttribute("",attrName,attrName,"CDATA",attrValue);
        }

        attrValue=(String)chunk.getLocalPropertyValue(Chunk.getIndexOffset()+3-1);
        if(attrValue!=null)
        {
            String attrName="url-target";
            atts.addAttribute("",attrName,attrName,"CDATA",attrValue);
        }

        super.buildAttributes(chunk,atts);
    }

    public void outputChild(ISAXOut out,Chunk chunk)
    {
        super.outputChild(out,chunk);

        // Slot offset+3 is the on-layout script, written under the on-layout tag that ChunkSAX
        // recognizes.
        IBean obj=(IBean)chunk.getLocalPropertyValue(Chunk.getIndexOffset()+4-1);
        if(obj!=null)
            out.output(obj,"on-layout");
    }

    public void outputChildren(ISAXOut out,Chunk chunk)
    {
        super.outputChildren(out,chunk);

        String tagName="ruler";
        // The ruler wrapper is written even when the chunk has no marks, giving an empty element.
        out.startElement(tagName,new AttributesImpl());
        out.output(chunk.getRulerMarkIterator());
        out.endElement(tagName);
    }
}
