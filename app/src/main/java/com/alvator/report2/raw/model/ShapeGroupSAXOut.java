/*
 * Writes a ShapeGroup as an element under its own tag or one the caller gives. All attributes and
 * children come from RectHolderSAXOut, because the group adds none of its own. Each output form
 * opens the element, writes single-valued and then collection children, and closes it.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ShapeGroupSAXOut
    extends RectHolderSAXOut
{

    public String getTagName() { return "shape-group"; }

    /**
     * The bean must be a ShapeGroup, or the cast throws ClassCastException.
     */
    public void output(ISAXOut out, IBean bean_in)
    {
        ShapeGroup ec = (ShapeGroup)bean_in;
        AttributesImpl ati = new AttributesImpl();
        buildAttributes(ec, ati);
        out.startElement(bean_in.getTagName(), ati);
        outputChild(out, ec);
        outputChildren(out, ec);
        out.endElement(bean_in.getTagName());
    }

    public void output(ISAXOut out, IBean bean_in, String tag)
    {
        ShapeGroup ec = (ShapeGroup)bean_in;
        AttributesImpl ati = new AttributesImpl();
        buildAttributes(ec, ati);
        out.startElement(tag, ati);
        outputChild(out, ec);
        outputChildren(out, ec);
        out.endElement(tag);
    }

    public void buildAttributes(ShapeGroup ec_in, AttributesImpl ati_out)
    {
        super.buildAttributes(ec_in, ati_out);
    }

    public void outputChild(ISAXOut out_in, ShapeGroup ec_in)
    {
        super.outputChild(out_in, ec_in);
    }

    public void outputChildren(ISAXOut out_in, ShapeGroup ec_in)
    {
        super.outputChildren(out_in, ec_in);
        
    }
}
