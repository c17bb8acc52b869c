/*
 * Writes an XY3dUi as SAX events. The element holds the three camera coordinates plus the
 * inherited XY attributes, and is followed by the inherited children. The element name comes from
 * the bean in one overload and from the caller in the other.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class XY3dUiSAXOut extends XYUiSAXOut
{

    public String getTagName ()
    {
        return "xy-3d-ui";
    } // getTagName
    
    public void output (ISAXOut out, IBean bean)
    {
        XY3dUi ui = (XY3dUi)bean;
        AttributesImpl attrs = new AttributesImpl ();
        buildAttributes (ui, attrs);
        // The element name comes from the bean itself, not from this class's getTagName.
        out.startElement (bean.getTagName (), attrs);
        outputChild (out, ui);
        outputChildren (out, ui);
        out.endElement (bean.getTagName ());
    } // output
    
    public void output (ISAXOut out, IBean bean, String tag)
    {
        XY3dUi ui = (XY3dUi)bean;
        AttributesImpl attrs = new AttributesImpl ();
        buildAttributes (ui, attrs);
        out.startElement (tag, attrs);
        outputChild (out, ui);
        outputChildren (out, ui);
        out.endElement (tag);
    } // output
    
    public void buildAttributes (XY3dUi ui,
                                 AttributesImpl attrs)
    {
        String attr;

        attr = "camera-x";
        // Double.toString produces text that Double.parseDouble reads back to the same value. For
        // example, 1.5 becomes "1.5" and 0 becomes "0.0", so a camera position survives a write
        // and re-read.
        attrs.addAttribute ("", attr, attr, "CDATA",
                            Double.toString (ui.getCameraX ()));        
        attr = "camera-y";
        attrs.addAttribute ("", attr, attr, "CDATA",
                            Double.toString (ui.getCameraY ()));        
        attr = "camera-z";
        attrs.addAttribute ("", attr, attr, "CDATA",
                            Double.toString (ui.getCameraZ ()));        
        
        // Inherited attributes follow the three camera attributes.
        super.buildAttributes (ui, attrs);
    } // buildAttributes

    public void outputChild (ISAXOut out, XY3dUi ui)
    {
        super.outputChild (out, ui);
    } // outputChild

    public void outputChildren (ISAXOut out, XY3dUi ui)
    {
        super.outputChildren (out, ui);
    } // outputChildren

} // XY3dUiSAXOut
