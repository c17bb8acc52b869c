/*
 * Writes a ControlSourceList back out as XML: an element with no attributes that wraps one output
 * per control source, in list order.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ControlSourceListSAXOut implements IBeanSAXOut {
    public String getTagName() { return "value-sources"; }
    /**
     * Uses the bean's own tag name for both the start and the end element, so it relies on
     * setTagName having been called; the other overload takes the name from the caller.
     */
    public void output(ISAXOut _isaxHdlr, IBean _bean) {
        ControlSourceList me= (ControlSourceList) _bean;
        AttributesImpl atts= new AttributesImpl();
        buildAttributes(me, atts);
        _isaxHdlr.startElement(_bean.getTagName(), atts);
		outputChild(_isaxHdlr, me);
        outputChildren(_isaxHdlr, me);
        _isaxHdlr.endElement(_bean.getTagName());
    }

    public void output(ISAXOut _isaxHdlr, IBean _bean, String tagName) {
        ControlSourceList me= (ControlSourceList) _bean;
        AttributesImpl atts= new AttributesImpl();
        buildAttributes(me, atts);
        _isaxHdlr.startElement(tagName, atts);
		outputChild(_isaxHdlr, me);
        outputChildren(_isaxHdlr, me);
        _isaxHdlr.endElement(tagName);
    }

    /**
     * Empty hooks: the list has no attributes and no single child elements.
     */
    public void buildAttributes(ControlSourceList me, AttributesImpl atts) { }

    public void outputChild(ISAXOut _isaxHdlr, ControlSourceList me) { }

    public void outputChildren(ISAXOut _isaxHdlr, ControlSourceList me) {
        _isaxHdlr.output(me.getControlSourceIterator());
    }

}
