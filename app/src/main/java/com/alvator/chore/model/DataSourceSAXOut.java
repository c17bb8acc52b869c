/*
 * Writes a DataSource as an element whose attributes and content come entirely from
 * IdentifierSAXOut. The order is attributes, start tag, single child, child lists, end tag.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class DataSourceSAXOut extends IdentifierSAXOut
{
	public String getTagName()
	{
		return "datasource";
	}
	public void output(ISAXOut saxout, IBean bean)
	{
		DataSource obj = (DataSource) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(bean.getTagName(), attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(bean.getTagName());
	}
	/**
	 * DataLoopSAXOut reaches this through saxout.output with the name datasource, so the element
	 * name comes from the caller rather than the bean.
	 */
	public void output(ISAXOut saxout, IBean bean, String name)
	{
		DataSource obj = (DataSource) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(name, attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(name);
	}
	/**
	 * Adds nothing of its own; the DataSource parameter type makes the typed calls in output
	 * resolve to this overload.
	 */
	public void buildAttributes(DataSource obj, AttributesImpl attrs)
	{
		super.buildAttributes(obj, attrs);
	}
	public void outputChild(ISAXOut saxout, DataSource obj)
	{
		super.outputChild(saxout, obj);
	}
	public void outputChildren(ISAXOut saxout, DataSource obj)
	{
		super.outputChildren(saxout, obj);
	}
}
