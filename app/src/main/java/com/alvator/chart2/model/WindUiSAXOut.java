/*
 * Writes a WindUi as SAX events in three steps. First an opening element carries the gridline
 * flags and the inherited attributes. Then come the value-axis and value children, followed by any
 * inherited children, and finally the closing element. The two output overloads differ only in
 * where the element name comes from.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class WindUiSAXOut extends AbstractUiSAXOut
{

    public String getTagName ()
    {
        return "wind-ui";
    } // getTagName
    
    public void output (ISAXOut out, IBean bean)
    {
        WindUi ui = (WindUi)bean;
        AttributesImpl attrs = new AttributesImpl ();
        buildAttributes (ui, attrs);
        // The element name is taken from the bean's getTagName, not from this class's.
        out.startElement (bean.getTagName (), attrs);
        outputChild (out, ui);
        outputChildren (out, ui);
        out.endElement (bean.getTagName ());
    } // output
    
    /**
     * Follows the same sequence as the other overload, but under a tag chosen by the caller.
     */
    public void output (ISAXOut out, IBean bean, String tag)
    {
        WindUi ui = (WindUi)bean;
        AttributesImpl attrs = new AttributesImpl ();
        buildAttributes (ui, attrs);
        out.startElement (tag, attrs);
        outputChild (out, ui);
        outputChildren (out, ui);
        out.endElement (tag);
    } // output
    
    public void buildAttributes (WindUi ui,
                                 AttributesImpl attrs)
    {
        String attr;

        attr = "domain-gridlines-visible";
        // Own attributes are added before the inherited ones. With both flags on, the element
        // starts with domain-gridlines-visible="Yes" range-gridlines-visible="Yes".
        attrs.addAttribute ("", attr, attr, "CDATA",
                            (ui.isDomainGridlinesVisible ()) ?
                            "Yes" : "No");        
        attr = "range-gridlines-visible";
        attrs.addAttribute ("", attr, attr, "CDATA",
                            (ui.isRangeGridlinesVisible ()) ?
                            "Yes" : "No");
        
        super.buildAttributes (ui, attrs);
    } // buildAttributes

    public void outputChild (ISAXOut out, WindUi ui)
    {
        // Inherited children are written first. Then come the axis and value, under the tag names
        // WindUiSAX looks for when reading.
        super.outputChild (out, ui);
        out.output (ui.getValueAxis (), "value-axis");
        out.output (ui.getValue (), "value");
    } // outputChild

    public void outputChildren (ISAXOut out, WindUi ui)
    {
        super.outputChildren (out, ui);
    } // outputChildren

} // WindUiSAXOut
