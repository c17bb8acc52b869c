/*
 * Writes a CubeColumn as a SAX element. Attribute building and child output come from
 * CubeHeaderSAXOut, and unlike ControlSourceSAXOut no character data is written between the start
 * and end tags.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class CubeColumnSAXOut extends CubeHeaderSAXOut
{
	public String getTagName()
	{
		return "cube-column";
	}

	/**
	 * The element name comes from bean.getTagName(), which for CubeColumn is "cube-column".
	 */
	public void output(ISAXOut out, IBean bean)
	{
		CubeColumn obj = (CubeColumn) bean;        
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		out.startElement(bean.getTagName(), attrs);
		outputChild(out, obj);
		outputChildren(out, obj);
		out.endElement(bean.getTagName());
	}

	/**
	 * The same as the method above, but with the caller's element name.
	 */
	public void output(ISAXOut out, IBean bean, String tag)
	{
		CubeColumn obj = (CubeColumn) bean;        
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		out.startElement(tag, attrs);
		outputChild(out, obj);
		outputChildren(out, obj);
		out.endElement(tag);
	}

	public void buildAttributes(CubeColumn bean, AttributesImpl attrs)
	{
		super.buildAttributes(bean, attrs);
	}

	public void outputChild(ISAXOut out, CubeColumn bean)
	{
		super.outputChild(out, bean);
	}

	public void outputChildren(ISAXOut out, CubeColumn bean)
	{
		super.outputChildren(out, bean);
	}
}
