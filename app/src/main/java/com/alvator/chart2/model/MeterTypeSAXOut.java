package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Implementation of {@link IBeanSAXOut} for class {@link MeterType}.
 */
public class MeterTypeSAXOut extends ChartTypeSAXOut {

	/**
	 * Implement {@link IBeanSAXOut#getTagName}.
	 * 
	 * @return <code>"meter"</code>.
	 */
	@Override
	public String getTagName() { return "meter"; }

	/**
	 * Implement {@link IBeanSAXOut#output(ISAXOut, IBean)}.
	 * 
	 * This will call {@link #buildAttributes}, {@link #outputChild} and
	 * {@link #outputChildren}.
	 */
	@Override
	public void output(ISAXOut saxOut, IBean bean) {
		// The element name comes from the bean itself, not from this writer's tag name.
		MeterType b = (MeterType) bean;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(b, a);
		saxOut.startElement(bean.getTagName(), a);
		outputChild(saxOut, b);
		outputChildren(saxOut, b);
		saxOut.endElement(bean.getTagName());
	}

	/**
	 * Implement {@link IBeanSAXOut#output(ISAXOut, IBean, String)} by overriding
	 * the tag.
	 */
	@Override
	public void output(ISAXOut saxOut, IBean bean, String tagName) {
		MeterType b = (MeterType) bean;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(b, a);
		saxOut.startElement(tagName, a);
		outputChild(saxOut, b);
		outputChildren(saxOut, b);
		saxOut.endElement(tagName);
	}

    /**
     * Build the attributes required from the supplied bean.
     * Super classes will override this method as required.
     * 
     * @param obj The object containing the attribute values.
     * @param attr The attribute list to contain the values.
     */
	public void buildAttributes(MeterType obj, AttributesImpl attr)  {
		super.buildAttributes(obj, attr);
	};

    /**
     * Output the single contained child for an object.
     * 
     * @param saxOut The SAX output stream.
     * @param obj The object to be emitted.
     */
	public void outputChild(ISAXOut saxOut, MeterType obj)  {
		// Base-class children are written first, then control-source, then meter-ui. The
		// MeterTypeSAX reader accepts these in any order.
		super.outputChild(saxOut, obj);
		saxOut.output(obj.getControlSource(), "control-source");
		saxOut.output(obj.getMeterUi(), "meter-ui");
	};

    /**
     * Output any contained child in a list of children for an object.
     * 
     * @param saxOut The SAX output stream.
     * @param obj The object to be emitted.
     */
	public void outputChildren(ISAXOut saxOut, MeterType obj)  {
		// Meter adds no list children of its own.
		super.outputChildren(saxOut, obj);
	};
}
