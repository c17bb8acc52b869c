/*
 * Writes an AztecCode as a SAX element. It first builds the attributes, the layer count followed
 * by the basic barcode attributes, then emits the start tag, outputs the child and the children,
 * and closes with the matching end tag.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX Output helper for Aztec 2D barcode properties
 * 
 */
public class AztecCodeSAXOut extends BarcodeBasicSAXOut
{

    /**
     * {@inheritDoc}
     */
    public String getTagName()
    {
        return "type-barcode-aztec";
    }

    public void output(ISAXOut sout, IBean bean)
    {
        AztecCode c = (AztecCode)bean;

        // Build attributes
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(c, attrs);

        // Output
        sout.startElement(bean.getTagName(), attrs);

        outputChild(sout, c);
        outputChildren(sout, c);

        sout.endElement(bean.getTagName());
    }

    /**
     * Works like the other overload but uses the caller's tag name for both the start and end
     * tags, so the two always match.
     */
    public void output(ISAXOut sout, IBean bean, String tagName)
    {
        // Cast
        AztecCode c = (AztecCode)bean;

        // Build attributes
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(c, attrs);

        // Output
        sout.startElement(tagName, attrs);

        outputChild(sout, c);
        outputChildren(sout, c);

        sout.endElement(tagName);
    }

    public void buildAttributes(AztecCode aztecCode, AttributesImpl attrs)
    {
        String s;

        // Layers
        s = "layers";
        Integer args = aztecCode.getLayers();

        // A null layer count is left out instead of being written as text.
        if (null != args)
        {
            String arglin = args.toString();
            attrs.addAttribute("", s, s, "CDATA", arglin);
        }

        super.buildAttributes(aztecCode, attrs);
    }

    public void outputChild(ISAXOut sout, AztecCode c)
    {
        super.outputChild(sout, c);
    }

    public void outputChildren(ISAXOut sout, AztecCode c)
    {
        super.outputChildren(sout, c);
    }
}
