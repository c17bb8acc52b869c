/*
 * Holds the outcome of splitting one element: the piece above, the piece below (either may be
 * null) and the split position reported with them.
 */
package com.alvator.report2.logical.layout;

import com.alvator.report2.logical.model.LogicalElement;

public class Split 
{
	public Split(int splitPos, LogicalElement e1, LogicalElement e2)
	{
		m_SplitPos = splitPos;
		m_Above = e1;
		m_Below = e2;
	}
		
	public int getSplitPos() {
		return m_SplitPos;
	}
	
	public boolean hasAbove() {
		return m_Above != null;
	}
	
	public boolean hasBelow() {
		return m_Below != null;
	}
	
	public LogicalElement getAbove() {
		return m_Above;
	}
	
	public LogicalElement getBelow() {
		return m_Below;
	}

	private int m_SplitPos;
	private LogicalElement m_Above;
	private LogicalElement m_Below;
}
