/*
 * Parses a data-grid-ui element into a DataGridUi. A value child is parsed by ValueSAX and stored
 * when it ends, while other names go to AbstractUiSAX, which was handed the same object.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class DataGridUiSAX extends AbstractUiSAX {
    protected DataGridUi m_DataGridUi;
    public DataGridUiSAX() {
        this("data-grid-ui");
    }
    public DataGridUiSAX(String tag) {
        m_Tag= tag;
        setDataGridUi(new DataGridUi());
    }
    public String getTag() {
        return m_Tag;
    }
    protected void setDataGridUi(DataGridUi obj) {
        m_DataGridUi= obj;

        setAbstractUi(obj);
    }
    public Object getObject() {
        return m_DataGridUi;
    }
    private String m_Tag;
    protected void doStart(String namespaceURI, Attributes atts) {

        // Attributes are read only for the element named by the tag, and only while
        // m_AttributesInitialized is false; this element has none of its own, so initAttributes
        // just defers to the base.
        if (!m_AttributesInitialized && namespaceURI.equals(m_Tag)) {
            initAttributes(atts);
        } else if (namespaceURI.equals("value")) {
            m_Delegate= new ValueSAX("value");
        } else {

            super.doStart(namespaceURI, atts);
        }
    }

    protected void initAttributes(Attributes atts) {
        //No attributes

        super.initAttributes(atts);
    }

    protected void doEnd(String namespaceURI) {

        if (namespaceURI.equals("value")) {
            m_DataGridUi.setValue((Value)m_Delegate.getObject());
        } else {

            super.doEnd(namespaceURI);
        }
    }
}
