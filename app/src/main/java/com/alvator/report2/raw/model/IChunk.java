/*
 * Gives a chunk's panel, an iterator over its raw model elements, a settable integer height and a
 * background colour string.
 */
package com.alvator.report2.raw.model;

import com.alvator.report2.raw.IChunkPanel;

import java.util.Iterator;

public interface IChunk {

	public IChunkPanel getChunkPanel();
	public Iterator<RawModelElement> getRawElementIterator();
	public void setHeight(int height);
	public int getHeight();
	public String getBackgroundColor();

}
