/*
 * Mutable inclusive range of record indexes with containment tests.
 */
package com.alvator.report2.data;

public final class GroupRange
{
	public GroupRange(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	/**
	 * Both ends count: 3..5 hits 3 and 5 but not 6.
	 */
	public boolean hit(int value)
	{
		return start <= value && value <= end;
	}

	public boolean hit(GroupRange gr)
	{
		// True only when gr lies wholly inside; equal ranges count.
		return start <= gr.start && gr.end <= end;
	}

	public int start;
	public int end;
}
