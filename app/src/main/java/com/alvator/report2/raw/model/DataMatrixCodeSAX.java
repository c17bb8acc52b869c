/*
 * Reads a type-barcode-datamatrix element into one DataMatrixCode created at construction.
 * setBarcodeBasic registers it with the barcode parser above, so inherited barcode attributes fill
 * the same object that getObject returns.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class DataMatrixCodeSAX extends BarcodeBasicSAX {
    protected DataMatrixCode m_DataMatrixCode;

    private String m_Tag;

    public DataMatrixCodeSAX() {
        this("type-barcode-datamatrix");
    }

    public DataMatrixCodeSAX(String tag) {
        m_Tag = tag;
        setDataMatrixCode(new DataMatrixCode());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setDataMatrixCode(DataMatrixCode datamatrixcode) {
        m_DataMatrixCode = datamatrixcode;
        setBarcodeBasic(datamatrixcode);
    }

    public Object getObject() {
        return m_DataMatrixCode;
    }

    protected void doStart(String qName, Attributes attrs) {
        if (!(m_AttributesInitialized || !qName.equals(m_Tag)))
            initAttributes(attrs);
        else
            super.doStart(qName, attrs);
    }

    protected void initAttributes(Attributes attrs) {
        String shape = attrs.getValue("shape");
        // shape is set even when absent, which leaves null; any text is accepted without checks.
        m_DataMatrixCode.setShape(shape);

        // Base barcode attributes are read after shape.
        super.initAttributes(attrs);
    }

    protected void doEnd(String qName) {
        super.doEnd(qName);
    }
}
