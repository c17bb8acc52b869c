/*
 * Writes a Legend as SAX events in a fixed order: attributes built from its getters, the start
 * element, the font child, the format child, then the end element. The two output overloads differ
 * only in the element name: one takes it from the bean, the other from the caller. The attribute
 * and child names match the ones LegendSAX reads, so the written output can be read back by it.
 */
package com.alvator.map.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public
class LegendSAXOut implements IBeanSAXOut
{
    public
    LegendSAXOut()
    {
    }

    public void
    output(ISAXOut out, IBean obj)
    {
        // A bean that is not a Legend fails here with a ClassCastException.
        Legend legend = (Legend) obj;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(legend, atts);
        out.startElement(obj.getTagName(), atts);
        outputChild(out, legend);
        outputChildren(out, legend);
        out.endElement(obj.getTagName());
    }

    /**
     * A caller-supplied name lets the legend be written under another element. Reading it back
     * needs a LegendSAX built with that same tag.
     */
    public void
    output(ISAXOut out, IBean obj, String name)
    {
        Legend legend = (Legend) obj;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(legend, atts);
        out.startElement(name, atts);
        outputChild(out, legend);
        outputChildren(out, legend);
        out.endElement(name);
    }

    /**
     * Follows the same rule as Legend.copyAttrs, omitting null strings. Each attribute has an
     * empty namespace, the same local and qualified name, and type CDATA.
     */
    public void
    buildAttributes(Legend legend, AttributesImpl atts)
    {
        
        String location = legend.getLocation();
        if(location != null) {
            String name = "location";
            atts.addAttribute("", name, name, "CDATA", location);
        }
        
        String type = legend.getType();
        if(type != null) {
            String name = "type";
            atts.addAttribute("", name, name, "CDATA", type);
        }
        
        String sort = legend.getSort();
        if(sort != null) {
            String name = "sort";
            atts.addAttribute("", name, name, "CDATA", sort);
        }
        
        String borderColor = legend.getBorderColor();
        if(borderColor != null) {
            String name = "border-color";
            atts.addAttribute("", name, name, "CDATA", borderColor);
        }
        
        String backgroundColor = legend.getBackgroundColor();
        if(backgroundColor != null) {
            String name = "background-color";
            atts.addAttribute("", name, name, "CDATA", backgroundColor);
        }
        
        // This attribute is always written. LegendSAX reads back only "Yes" as true, so the value
        // survives a round trip.
        String continuousRange = "continuous-range";
                atts.addAttribute("", 
                                  continuousRange, 
                                  continuousRange, 
                                  "CDATA", 
                                  legend.isContinuousRange() ? "Yes" : "No");
        

    }

    public void
    outputChild(ISAXOut out, Legend obj)
    {
        
        // The font child is written before the format child, under the element names that
        // LegendSAX.doStart recognizes.
        out.output(obj.getFont(), "font");
        
        out.output(obj.getFormat(), "format");
        
    }

    public void
    outputChildren(ISAXOut out, Legend obj)
    {
    }

    public String
    getTagName()
    {
        return "legend";
    }








} // LegendSAXOut
