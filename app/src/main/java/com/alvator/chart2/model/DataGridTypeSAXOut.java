/*
 * Serializes a DataGridType as a data-grid element. It writes Yes/No attributes for inverted and
 * retain-key-order plus the base chart-type attributes, then the single children, then the
 * interval markers. The attribute values match what DataGridTypeSAX reads, so a written grid
 * parses back to the same flags.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class DataGridTypeSAXOut extends ChartTypeSAXOut {
    public String getTagName() { return "data-grid"; }
    public void output(ISAXOut _isaxHdlr, IBean _bean) {
        DataGridType me= (DataGridType) _bean;
        AttributesImpl atts= new AttributesImpl();
        buildAttributes(me, atts);
        _isaxHdlr.startElement(_bean.getTagName(), atts);
		outputChild(_isaxHdlr, me);
        outputChildren(_isaxHdlr, me);
        _isaxHdlr.endElement(_bean.getTagName());
    }

    public void output(ISAXOut _isaxHdlr, IBean _bean, String tagName) {
        DataGridType me= (DataGridType) _bean;
        AttributesImpl atts= new AttributesImpl();
        buildAttributes(me, atts);
        _isaxHdlr.startElement(tagName, atts);
		outputChild(_isaxHdlr, me);
        outputChildren(_isaxHdlr, me);
        _isaxHdlr.endElement(tagName);
    }

    /**
     * Own attributes are added before the base ones, so they come first in the attribute list.
     */
    public void buildAttributes(DataGridType me, AttributesImpl atts) {
        String attName= "inverted";
        atts.addAttribute("", attName, attName, "CDATA", me.isInverted() ?
                                                         "Yes" : "No");
        attName= "retain-key-order";
        atts.addAttribute("", attName, attName, "CDATA", me.isRetainKeyOrder() ?
                                                         "Yes" : "No");
        super.buildAttributes(me, atts);
    }

    /**
     * Writes the base single children first, then each child under the fixed name the parser
     * dispatches on.
     */
    public void outputChild(ISAXOut _isaxHdlr, DataGridType me) {
        super.outputChild(_isaxHdlr, me);
        _isaxHdlr.output(me.getKeySource(), "key-source");
        _isaxHdlr.output(me.getValueSource(), "value-sources");
        _isaxHdlr.output(me.getDataGridUi(), "data-grid-ui");
    }

    /**
     * Interval markers go after all single children, in list order.
     */
    public void outputChildren(ISAXOut _isaxHdlr, DataGridType me) {
        super.outputChildren(_isaxHdlr, me);
        _isaxHdlr.output(me.getIntervalMarkerIterator());
    }

}
