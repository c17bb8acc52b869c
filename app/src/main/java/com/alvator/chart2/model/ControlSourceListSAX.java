/*
 * Parses a value-sources element into a ControlSourceList. Each control-source child is handed to
 * its own ControlSourceSAX, and when that child ends, the parsed ControlSource is appended, so
 * entries keep document order.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;
import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class ControlSourceListSAX extends BasicSAXDelegate {
    protected ControlSourceList m_ControlSourceList;
    public ControlSourceListSAX() {
        this("");
    }
    /**
     * Starts with a new empty list, which getObject hands back to the parent handler.
     */
    public ControlSourceListSAX(String tag) {
        m_Tag= tag;
        setControlSourceList(new ControlSourceList());
    }
    public String getTag() {
        return m_Tag;
    }
    protected void setControlSourceList(ControlSourceList obj) {
        m_ControlSourceList= obj;
    }
    public Object getObject() {
        return m_ControlSourceList;
    }
    private String m_Tag;
    protected void doStart(String namespaceURI, Attributes atts) {

        // Attributes are read only for an element named value-sources, whatever tag was passed to
        // the constructor; other names go to the base handler.
        if (namespaceURI.equals("value-sources")) {
            initAttributes(atts);
        } else if (namespaceURI.equals("control-source")) {
            m_Delegate= new ControlSourceSAX("control-source");
        } else {

            super.doStart(namespaceURI, atts);
        }
    }

    protected void initAttributes(Attributes atts) {
        //No attributes

        super.initAttributes(atts);
    }

    protected void doEnd(String namespaceURI) {

        if (namespaceURI.equals("control-source")) {
            ControlSource obj= (ControlSource)m_Delegate.getObject();
            m_ControlSourceList.addControlSource(obj);
        } else {

            super.doEnd(namespaceURI);
        }
    }
}
