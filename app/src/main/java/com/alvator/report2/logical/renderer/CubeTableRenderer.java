/*
 * Lays out cube tables: render hands each table to a new CubeTableRenderInstance. The static
 * helpers copy a table's visual attributes onto a rectangle and move rectangles together with
 * their nested elements.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.model.ILogicalElementHolder;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.CubeTable;
import com.alvator.report2.raw.model.RawModelElement;

import java.util.Iterator;

public class CubeTableRenderer extends BasicLogicalRenderer
	{
	public static final int COL_GAP = 100;
	public void render(LogicalRenderContext renderContext, RawModelElement element)
		{
		CubeTable table = (CubeTable) element;
		new CubeTableRenderInstance(renderContext, table);
		} // render

	/**
	 * Copies position, background, border and padding, then keep-together, the table name as the
	 * id, and a link back to the raw table.
	 */
	static protected void copyAttrs(CubeTable table, Rectangle dest)
		{
		copyRectAttrs(table, dest);
		copyBackgroundAttrs(table, dest);
		copyBorderAttrs(table, dest);
		copyPaddingAttrs(table, dest);

		dest.setKeepTogether(table.isKeepTogether());
		dest.setId(table.getName());
		dest.setRaw(table);
		} // copyAttrs

	/**
	 * Turns an absolute target into a delta: an element at (200, 50) moved to (500, 50) shifts by
	 * 300 and 0.
	 */
	static protected void shiftTo(Rectangle element, int left, int top)
		{
		shift(element, left - element.getLeft(), top - element.getTop());
		} // shiftTo

	/**
	 * Moves the element and, recursively, every element it holds by the same delta, so a holder's
	 * contents keep their place relative to it.
	 */
	static protected void shift(LogicalElement element, int delta_x, int delta_y)
		{
		element.setLeft(element.getLeft() + delta_x);
		element.setTop(element.getTop() + delta_y);
		if (element instanceof ILogicalElementHolder)
			{
			Iterator i = ((ILogicalElementHolder) element).getLogicalElementIterator();
			while (i.hasNext())
				{
				shift((LogicalElement) i.next(), delta_x, delta_y);
				} // while
			} // if
		} // shift
		
	protected ElxLoggerJ getLog()
		{
		return _Log;
		} // getLog
		
	final static ElxLoggerJ _Log = ElxLoggerJ.getLogger(CubeTable.class);
	} // class CubeTableRenderer
