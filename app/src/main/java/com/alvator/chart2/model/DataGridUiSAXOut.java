/*
 * Writes a DataGridUi as a data-grid-ui element: the base UI attributes and children, with the
 * Value written after the base single children under the name value, the one DataGridUiSAX looks
 * for.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class DataGridUiSAXOut extends AbstractUiSAXOut {
    public String getTagName() { return "data-grid-ui"; }
    public void output(ISAXOut _isaxHdlr, IBean _bean) {
        DataGridUi me= (DataGridUi) _bean;
        AttributesImpl atts= new AttributesImpl();
        buildAttributes(me, atts);
        _isaxHdlr.startElement(_bean.getTagName(), atts);
		outputChild(_isaxHdlr, me);
        outputChildren(_isaxHdlr, me);
        _isaxHdlr.endElement(_bean.getTagName());
    }

    /**
     * Same as the other overload, except the element name comes from the caller.
     */
    public void output(ISAXOut _isaxHdlr, IBean _bean, String tagName) {
        DataGridUi me= (DataGridUi) _bean;
        AttributesImpl atts= new AttributesImpl();
        buildAttributes(me, atts);
        _isaxHdlr.startElement(tagName, atts);
		outputChild(_isaxHdlr, me);
        outputChildren(_isaxHdlr, me);
        _isaxHdlr.endElement(tagName);
    }

    public void buildAttributes(DataGridUi me, AttributesImpl atts) {
        super.buildAttributes(me, atts);
    }

    public void outputChild(ISAXOut _isaxHdlr, DataGridUi me) {
        super.outputChild(_isaxHdlr, me);
        _isaxHdlr.output(me.getValue(), "value");
    }

    public void outputChildren(ISAXOut _isaxHdlr, DataGridUi me) {
        super.outputChildren(_isaxHdlr, me);
    }

}
