package com.alvator.report2.raw.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Data matrix barcode bean that adds a shape property to BarcodeBasic.
 */
public class DataMatrixCode extends BarcodeBasic implements IBean {
    protected String m_Shape;

    static public boolean isHidden(String propertyName) {
        return false;
    }

    public String getTagName() {
        return "type-barcode-datamatrix";
    }

    public void loaded() {
        super.loaded();
    }

    public void dispose() {
    }

    public void copyAttrs(Element e) {
        // The shape attribute is left out when it is null.
        if (m_Shape != null) e.setAttribute("shape", m_Shape);
        super.copyAttrs(e);
    }

    /**
     * The shape is a String reference, so the shallow copy shares it and carries it over.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        DataMatrixCode copy = (DataMatrixCode) super.shallowCopy();
        copy.m_Shape = this.m_Shape;
        return copy;
    }

    /**
     * Get the shape property value. The shape property shows the shape of datamatrix code.
     *
     * @return the shape property value
     */
    public java.lang.String getShape() {
        return m_Shape;
    }

    /**
     * Set the shape property value. The shape property shows the shape of datamatrix code.
     *
     * @param shape the shape property value
     */
    public void setShape(java.lang.String shape) {
        m_Shape = shape;
    }


    /**
     * Builds a fresh instance and fills it through the copyInto chain, so inherited fields are
     * copied too.
     */
    public DataMatrixCode deepCopy() {
        DataMatrixCode newObj = new DataMatrixCode();
        copyInto(newObj);
        return newObj;
    }

    protected void copyInto(DataMatrixCode copy) {
        super.copyInto(copy);
        copy.m_Shape = this.m_Shape;
    }
}
