/*
 * Parses a "cube-column" element into a CubeColumn. It reuses CubeHeaderSAX for the header
 * attributes and the nested cube-level children.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class CubeColumnSAX extends CubeHeaderSAX
{
	public CubeColumnSAX()
	{
		this("cube-column");
	}

	public CubeColumnSAX(String _tag)
	{
		m_Tag = _tag;
		setCubeColumn(new CubeColumn());
	}

	private String m_Tag;

	public String getTag()
	{
		return m_Tag;
	}

	protected CubeColumn m_CubeColumn;

	/**
	 * Also registers the object with CubeHeaderSAX, so header attributes and cube levels are
	 * stored on this same column.
	 */
	protected void setCubeColumn(CubeColumn _cubeColumn)
	{
		this.m_CubeColumn = _cubeColumn;
		setCubeHeader(_cubeColumn);
	}

	public Object getObject()
	{
		return m_CubeColumn;
	}

	protected void doStart(String qName, Attributes attrs)
	{
		// Matches against this class's own m_Tag, because the base class's tag field is private.
		if (!m_AttributesInitialized && qName.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else
		{
			super.doStart(qName, attrs);
		}
	}

	protected void initAttributes(Attributes attrs)
	{
		super.initAttributes(attrs);
	}

	protected void doEnd(String qName)
	{
		super.doEnd(qName);
	}
}
