/*
 * Equalizes column widths across a text tree by depth. The constructor seeds one width per depth
 * from the given array and raises each to the widest node found at that depth. It then lets
 * adjustWidths alter them and writes them back, so that every node with children takes its depth's
 * width and every leaf spans all columns from its depth to the deepest.
 */
package com.alvator.report2.logical.renderer;

import java.util.Iterator;

class RowWidthEqualizer implements WidthEqualizer
	{
	public RowWidthEqualizer(TextTree tree, int[] widths) 
		{
		for (int i = 0; i < widths.length; i++) 
			setWidth(i, widths[i]);
		readTree(tree.getRoot(), 0);
		adjustWidths();
		applyWidths(tree.getRoot(), 0);
		}

	public int[] getWidths() 
		{
		int widths[] = new int[(m_Depth + 1)];
		for (int i = 0; i < widths.length; i++) 
			widths[i] = m_Widths[i];
		return widths;
		}

	public int getWidth(int column) 
		{
		return column < m_Widths.length ? m_Widths[column] : 0;
		}

	protected void adjustWidths() 
		{
		// To be overridden
		}

	private void readTree(TextTree.TextEx ex, int depth)
		{
		setWidth(depth, ex.getWidth());
		++depth;
		Iterator iter = ex.getChildIterator();
		while (iter.hasNext())
			{
			TextTree.TextEx child = (TextTree.TextEx)iter.next();
			readTree(child, depth);
			}
		}

	private void applyWidths(TextTree.TextEx ex, int depth)
		{
		if (ex.hasChildren())
			{
			ex.setWidth(m_Widths[depth]);
			++depth;
			Iterator iter = ex.getChildIterator();
			while (iter.hasNext())
				{
				TextTree.TextEx child = (TextTree.TextEx)iter.next();
				applyWidths(child, depth);
				}
			}
		else
			ex.setWidth(remaining(depth));
		}

	/**
	 * Sums columns idx through m_Depth: with widths 10, 20, 30 and m_Depth 2, a leaf at depth 1
	 * gets 50.
	 */
	private int remaining(int idx)
		{
		int width = 0;
		for (int i = idx; i <= m_Depth; ++i)
			width += m_Widths[i];
		return width;
		}

	private void setWidth(int depth, int width)
		{
		if (depth > m_Depth) 
			m_Depth = depth;
		if (depth >= m_Widths.length) 
			growWidths(depth);
		m_Widths[depth] = Math.max(m_Widths[depth], width);
		}

	private void growWidths(int size)
		{
		// Grows to at least size + 1 and by at least 20 slots, so deep trees do not reallocate on
		// every new level.
		int nw[] = new int[Math.max(size + 1, m_Widths.length + 20)];
		for (int i = 0; i < m_Widths.length; i++) 
			nw[i] = m_Widths[i];
		m_Widths = nw;
 		}

	protected int m_Widths[] = new int[20];
	protected int m_Depth = 0;
	}
