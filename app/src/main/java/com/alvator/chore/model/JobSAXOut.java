/*
 * Writes a job element with the same steps as the other task writers: attributes, then outputChild
 * and outputChildren, all passed on to CompositeTaskSAXOut.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a Job as the job element JobSAX reads, with its tasks as children.
 */
public class JobSAXOut extends CompositeTaskSAXOut
{
	public String getTagName()
	{
		return "job";
	}
	/**
	 * Same as the three-argument form with the bean's own tag name, job for a Job.
	 */
	public void output(ISAXOut saxout, IBean bean)
	{
		Job obj = (Job) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(bean.getTagName(), attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(bean.getTagName());
	}
	public void output(ISAXOut saxout, IBean bean, String name)
	{
		Job obj = (Job) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(name, attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(name);
	}
	/**
	 * Adds no attributes of its own. These overloads with Job parameters only forward to the
	 * superclass.
	 */
	public void buildAttributes(Job obj, AttributesImpl attrs)
	{
		super.buildAttributes(obj, attrs);
	}
	public void outputChild(ISAXOut saxout, Job obj)
	{
		super.outputChild(saxout, obj);
	}
	public void outputChildren(ISAXOut saxout, Job obj)
	{
		super.outputChildren(saxout, obj);
	}
}
