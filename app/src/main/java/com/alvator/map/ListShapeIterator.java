/*
 * Adapts a list of shapes to IShapeIterator; next never throws IOException here.
 */
package com.alvator.map;

import java.util.Iterator;
import java.util.List;

public class ListShapeIterator
	implements IShapeIterator
{
	public ListShapeIterator( List<? extends IShape> shapes )
	{
		m_ShapeIterator = shapes.iterator();
	}
	
	public boolean hasNext()
	{
		return m_ShapeIterator.hasNext();
	}

	public IShape next()
	{
		return m_ShapeIterator.next();
	}

	/**
	 * There is nothing to release for an in-memory list.
	 */
	public void close() {}
	
	private final Iterator<? extends IShape> m_ShapeIterator;
}
