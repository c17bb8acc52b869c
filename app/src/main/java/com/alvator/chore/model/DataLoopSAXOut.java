/*
 * Writes a DataLoop as an element carrying the CompositeTask attributes and content, followed by
 * its data source as a nested datasource child. It is the output counterpart of DataLoopSAX.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class DataLoopSAXOut extends CompositeTaskSAXOut
{
	public String getTagName()
	{
		return "data-loop";
	}
	/**
	 * Both variants follow the same sequence: attributes, start tag, single child, child lists,
	 * end tag; only the source of the element name differs.
	 */
	public void output(ISAXOut saxout, IBean bean)
	{
		DataLoop obj = (DataLoop) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(bean.getTagName(), attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(bean.getTagName());
	}
	public void output(ISAXOut saxout, IBean bean, String name)
	{
		DataLoop obj = (DataLoop) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(name, attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(name);
	}
	public void buildAttributes(DataLoop obj, AttributesImpl attrs)
	{
		super.buildAttributes(obj, attrs);
	}
	public void outputChild(ISAXOut saxout, DataLoop obj)
	{
		super.outputChild(saxout, obj);
		// Written after the superclass child output, under the datasource name that DataLoopSAX
		// recognises, so reading the output back restores the source.
		saxout.output(obj.getDataSource(), "datasource");
	}
	public void outputChildren(ISAXOut saxout, DataLoop obj)
	{
		super.outputChildren(saxout, obj);
	}
}
