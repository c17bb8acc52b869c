package com.alvator.map.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a Layer as one element with its map source as the only child, matching what LayerSAX
 * reads.
 */
public class LayerSAXOut
    implements  IBeanSAXOut
{
    /** Getter... */
    public String getTagName() {
        return "layer";
    }
    
    /** Output the object using the bean's own tag name. */
    public void output( ISAXOut writer, IBean obj) {
        Layer toOutput = (Layer) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(toOutput, attrs);
        writer.startElement(obj.getTagName(), attrs);
        outputChild(writer, toOutput);
        outputChildren(writer, toOutput);
        writer.endElement(obj.getTagName());
    }

    /** Output the object using a tag. */
    public void output( ISAXOut writer, IBean obj, String tag) {
        Layer toOutput = (Layer) obj;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(toOutput, attrs);
        writer.startElement(tag, attrs);
        outputChild(writer, toOutput);
        outputChildren(writer, toOutput);
        writer.endElement(tag);
    }

    /** Build attributes for the bean */
    public void buildAttributes( Layer toOutput, AttributesImpl attrs) {
        String val = toOutput.getName();
        if (val != null) {
            String tag = "name";
            attrs.addAttribute("", tag, tag, "CDATA", val);
        }
        String tag = "enabled";
        // Flags are always written as "Yes" or "No", the spellings LayerSAX reads back.
        attrs.addAttribute("", tag, tag, "CDATA", (toOutput.isEnabled()) ? "Yes":"No");
        tag = "cache";
        attrs.addAttribute("", tag, tag, "CDATA", (toOutput.isCache()) ? "Yes":"No");
        val = toOutput.getLineColor();
        if (val != null) {
            tag = "line-color";
            attrs.addAttribute("", tag, tag, "CDATA", val);
        }
        val = toOutput.getFillColor();
        if (val != null) {
            tag = "fill-color";
            attrs.addAttribute("", tag, tag, "CDATA", val);
        }
    }

    /** Output the object's content. Generally, you use writer.output(Object) for each bean you need to output. */
    public void outputChild( ISAXOut writer, Layer toOutput) {
        // Passes the map source to the writer even when it is null; the writer decides which tag
        // to use for it.
        writer.output(toOutput.getMapSource());
    }
    
    /** Output the object's list content. Generally, you use writer.output(Object) for each bean you need to output. */
    public void outputChildren( ISAXOut writer, Layer toOutput) {
    }
}
