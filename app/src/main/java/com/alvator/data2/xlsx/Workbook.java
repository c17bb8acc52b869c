package com.alvator.data2.xlsx;

import java.util.List;
import java.util.Map;

/**
 * A workbook as read: its sheets in order and its named ranges.
 */
public class Workbook
{
	private final List<Sheet> m_Sheets;
	private final Map<String, Range> m_Ranges;

	public Workbook(List<Sheet> sheets, Map<String, Range> ranges)
	{
		m_Sheets = sheets;
		m_Ranges = ranges;
	}

	public int getSheetCount()
	{
		return m_Sheets.size();
	}

	public Sheet getSheet(int index)
	{
		return m_Sheets.get(index);
	}

	/**
	 * The index of the named sheet, or -1.
	 */
	public int getSheetIndex(String name)
	{
		for (int i = 0; i < m_Sheets.size(); i++)
		{
			if (m_Sheets.get(i).getName().equals(name)) return i;
		}
		return -1;
	}

	/**
	 * The named range, or null.
	 */
	public Range getRange(String name)
	{
		return m_Ranges.get(name);
	}
}
