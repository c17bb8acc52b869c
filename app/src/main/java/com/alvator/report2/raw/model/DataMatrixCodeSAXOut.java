/*
 * Writes a DataMatrixCode as a type-barcode-datamatrix element or under a given tag. The shape
 * attribute is added first, then the inherited barcode attributes, and the parent writer emits any
 * children.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class DataMatrixCodeSAXOut extends BarcodeBasicSAXOut {
    @Override
    public String getTagName() {
        return "type-barcode-datamatrix";
    }

    @Override
    public void output(ISAXOut out, IBean bean) {
        DataMatrixCode v = (DataMatrixCode) bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(v, attrs);
        out.startElement(bean.getTagName(), attrs);
        outputChild(out, v);
        outputChildren(out, v);
        out.endElement(bean.getTagName());
    }

    @Override
    public void output(ISAXOut out, IBean bean, String tag) {
        DataMatrixCode v = (DataMatrixCode) bean;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(v, attrs);
        out.startElement(tag, attrs);
        outputChild(out, v);
        outputChildren(out, v);
        out.endElement(tag);
    }


    public void buildAttributes(DataMatrixCode v, AttributesImpl attrs) {


        // Property 1

        {
            // Unlike the cube writers, this reads shape through its getter instead of a local
            // property slot. A null shape writes no attribute, and DataMatrixCodeSAX then sets
            // null on reading.
            String value = v.getShape();
            if (value != null) {String localName = "shape"; attrs.addAttribute("", localName, localName, "CDATA", value); }
        }
        super.buildAttributes(v, attrs);
    }


    public void outputChild(ISAXOut out, DataMatrixCode v) {
        super.outputChild(out, v);
    }


    public void outputChildren(ISAXOut out, DataMatrixCode v) {
        super.outputChildren(out, v);
    }
}
