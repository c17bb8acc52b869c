/*
 * Parses a data-grid element into a DataGridType. The element's own start reads its attributes,
 * and each known child element gets its own handler. When that child ends, its parsed object is
 * stored on the DataGridType. Names not handled here go to ChartTypeSAX, which was handed the same
 * object.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class DataGridTypeSAX extends ChartTypeSAX {
    protected DataGridType m_DataGridType;
    public DataGridTypeSAX() {
        this("data-grid");
    }
    public DataGridTypeSAX(String tag) {
        m_Tag= tag;
        setDataGridType(new DataGridType());
    }
    public String getTag() {
        return m_Tag;
    }
    /**
     * Passing the same object to setChartType keeps both this handler and the base handler writing
     * into one DataGridType.
     */
    protected void setDataGridType(DataGridType obj) {
        m_DataGridType= obj;

        setChartType(obj);
    }
    public Object getObject() {
        return m_DataGridType;
    }
    private String m_Tag;
    protected void doStart(String namespaceURI, Attributes atts) {

        // Attributes are read for the element whose name matches the tag, and only while
        // m_AttributesInitialized is still false.
        if (!m_AttributesInitialized && namespaceURI.equals(m_Tag)) {
            initAttributes(atts);
        } else if (namespaceURI.equals("key-source")) {
            m_Delegate= new ControlSourceSAX("key-source");
        } else if (namespaceURI.equals("value-sources")) {
            m_Delegate= new ControlSourceListSAX("value-sources");
        } else if (namespaceURI.equals("data-grid-ui")) {
            m_Delegate= new DataGridUiSAX("data-grid-ui");
        } else if (namespaceURI.equals("interval-marker")) {
            m_Delegate= new IntervalMarkerSAX("interval-marker");
        } else {

            super.doStart(namespaceURI, atts);
        }
    }

    protected void initAttributes(Attributes atts) {
        // A missing attribute leaves the current value. Any present value other than exactly Yes
        // sets false, so inverted="yes" gives false.
        String attVal= atts.getValue("inverted");
        if (attVal != null) {
            m_DataGridType.setInverted("Yes".equals(attVal));
        }
        attVal= atts.getValue("retain-key-order");
        if (attVal != null) {
            m_DataGridType.setRetainKeyOrder("Yes".equals(attVal));
        }

        super.initAttributes(atts);
    }

    protected void doEnd(String namespaceURI) {

        // Single children are overwritten on each occurrence, so a second key-source replaces the
        // first; interval markers are appended instead.
        if (namespaceURI.equals("key-source")) {
            m_DataGridType.setKeySource((ControlSource)m_Delegate.getObject());
        } else if (namespaceURI.equals("value-sources")) {
            m_DataGridType.setValueSource((ControlSourceList)m_Delegate
                .getObject());
        } else if (namespaceURI.equals("data-grid-ui")) {
            m_DataGridType.setDataGridUi((DataGridUi)m_Delegate.getObject());
        } else if (namespaceURI.equals("interval-marker")) {
            IntervalMarker obj= (IntervalMarker)m_Delegate.getObject();
            m_DataGridType.addIntervalMarker(obj);
        } else {

            super.doEnd(namespaceURI);
        }
    }
}
