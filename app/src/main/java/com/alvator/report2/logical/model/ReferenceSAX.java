/*
 * Builds a Reference during SAX parsing. The constructor creates the empty bean, the first start
 * event named after this handler's tag fills its title and id, and other events are passed to the
 * superclass.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class ReferenceSAX extends LogicalElementSAX
{
	// Lifecycle

	public ReferenceSAX()
	{
		this("reference");
	}
	public ReferenceSAX(String tag)
	{
		m_Tag = tag;

		setReference(new Reference());
	}

	public String getTag()
	{
		return m_Tag;
	}

	// SAX

	protected void setReference(Reference reference)
	{
		m_Reference = reference;
		setLogicalElement(m_Reference);
	}

	public Object getObject()
	{
		return m_Reference;
	}

	// Overriding

	protected void doStart(String name, Attributes attrs)
	{
		// Once the attributes flag is set, or for any other element name, the event goes to the
		// superclass instead of being read as this reference's attributes.
		if ((m_AttributesInitialized) || (!name.equals(m_Tag)))
		{
			super.doStart(name, attrs);
		}
		else
		{
			initAttributes(attrs);
		}
	}

	// Initializing

	protected void initAttributes(Attributes attrs)
	{
		// A missing attribute sets the field to null, which ReferenceSAXOut then leaves out on
		// output.
		m_Reference.setTitle(attrs.getValue("Title"));
		m_Reference.setRefId(attrs.getValue("RefId"));

		super.initAttributes(attrs);
	}

	protected void doEnd(String name)
	{
		super.doEnd(name);
	}

	// Data

	protected Reference m_Reference;
	private String      m_Tag;
}
