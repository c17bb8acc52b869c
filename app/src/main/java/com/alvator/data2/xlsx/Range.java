package com.alvator.data2.xlsx;

/**
 * A named range of a workbook: zero-based inclusive cell bounds over an inclusive span of sheets.
 */
public class Range
{
	public int left;
	public int top;
	public int right;
	public int bottom;

	public int firstSheet;
	public int lastSheet;
}
