package com.alvator.map;

import java.io.IOException;

/**
 * Iterates through shapes in a layer, one at a time.
 * <P>
 * This does not extend java.util.Iterator, as the <code>next()</code>
 * method throws an IOException.
 */
public interface IShapeIterator
{
	/**
	 * next() declares IOException so sources that read shapes lazily can report read failures.
	 */
	public boolean hasNext();
	public IShape next()
		throws IOException;
	public void close();
}
