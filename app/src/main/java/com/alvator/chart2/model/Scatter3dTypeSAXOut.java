/*
 * Writes a Scatter3dType as an XML element, mirroring Scatter3dTypeSAX. Both output overloads
 * build attributes, open the element, write children through outputChild and then outputChildren,
 * and close it. The element is named by the bean's tag or by the caller's name. The two
 * retain-order flags are always written. The base class appends its attributes after these and
 * writes its children before the five below.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class Scatter3dTypeSAXOut
extends ChartTypeSAXOut
{
	public String getTagName() {
		return "scatter-3d";
	}

	public void output(ISAXOut saxout, IBean bean) {
		Scatter3dType scatter3dType = (Scatter3dType) bean;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(scatter3dType, attributes);
		saxout.startElement(bean.getTagName(), attributes);
		outputChild(saxout, scatter3dType);
		outputChildren(saxout, scatter3dType);
		saxout.endElement(bean.getTagName());
	}

	public void output(ISAXOut saxout, IBean bean, String elementName) {
		Scatter3dType scatter3dType = (Scatter3dType) bean;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(scatter3dType, attributes);
		saxout.startElement(elementName, attributes);
		outputChild(saxout, scatter3dType);
		outputChildren(saxout, scatter3dType);
		saxout.endElement(elementName);
	}

	public void buildAttributes(Scatter3dType scatter3dType, AttributesImpl attributes) {
		String attrName;
		attrName = "retain-x-order";
		boolean bRetainXOrder = scatter3dType.isRetainXOrder();
		attributes.addAttribute("", attrName, attrName, "CDATA", bRetainXOrder ? "Yes" : "No");
		attrName = "retain-z-order";
		boolean bRetainZOrder = scatter3dType.isRetainZOrder();
		attributes.addAttribute("", attrName, attrName, "CDATA", bRetainZOrder ? "Yes" : "No");
		super.buildAttributes(scatter3dType, attributes);
	}

	public void outputChild(ISAXOut saxout, Scatter3dType scatter3dType) {
		super.outputChild(saxout, scatter3dType);
		// These role names are the tags Scatter3dTypeSAX matches in doStart and doEnd, so renaming
		// one side breaks reading on the other.
		saxout.output(scatter3dType.getKeySource(), "key-source");
		saxout.output(scatter3dType.getXSource(), "x-source");
		saxout.output(scatter3dType.getYSource(), "y-source");
		saxout.output(scatter3dType.getZSource(), "z-source");
		saxout.output(scatter3dType.getCategory3dUi(), "category-3d-ui");
	}

	public void outputChildren(ISAXOut saxout, Scatter3dType scatter3dType) {
		super.outputChildren(saxout, scatter3dType);
	}
}
