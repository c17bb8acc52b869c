/*
 * Writes an XYFlexUi as SAX events. The element carries the interpolation flag, the form and the
 * inherited XY attributes, and is followed by the inherited children. The two overloads differ
 * only in whether the element name comes from the bean or from the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class XYFlexUiSAXOut extends XYUiSAXOut
{

    public String getTagName ()
    {
        return "xy-flex-ui";
    } // getTagName
    
    public void output (ISAXOut out, IBean bean)
    {
        XYFlexUi ui = (XYFlexUi)bean;
        AttributesImpl attrs = new AttributesImpl ();
        buildAttributes (ui, attrs);
        // The element name is taken from the bean, not from this class's getTagName.
        out.startElement (bean.getTagName (), attrs);
        outputChild (out, ui);
        outputChildren (out, ui);
        out.endElement (bean.getTagName ());
    } // output
    
    public void output (ISAXOut out, IBean bean, String tag)
    {
        XYFlexUi ui = (XYFlexUi)bean;
        AttributesImpl attrs = new AttributesImpl ();
        buildAttributes (ui, attrs);
        out.startElement (tag, attrs);
        outputChild (out, ui);
        outputChildren (out, ui);
        out.endElement (tag);
    } // output
    
    public void buildAttributes (XYFlexUi ui,
                                 AttributesImpl attrs)
    {
        String attr;

        attr = "interpolate-values";
        // The flag is written as "Yes" or "No", the strings XYFlexUiSAX compares against.
        attrs.addAttribute ("", attr, attr, "CDATA",
                            (ui.isInterpolateValues ()) ?
                            "Yes" : "No");
        String form = ui.getForm ();
        // A null form produces no form attribute at all, rather than an empty one.
        if (form != null) {
            attr = "form";
            attrs.addAttribute ("", attr, attr, "CDATA",
                                form);
        }
        // Inherited attributes come after this class's own.
        super.buildAttributes (ui, attrs);
    } // buildAttributes

    public void outputChild (ISAXOut out, XYFlexUi ui)
    {
        super.outputChild (out, ui);
    } // outputChild

    public void outputChildren (ISAXOut out, XYFlexUi ui)
    {
        super.outputChildren (out, ui);
    } // outputChildren

} // XYFlexUiSAXOut
