package com.alvator.data2.xlsx;

import java.util.List;

/**
 * The rows of a sheet, from row 0 to the last row holding anything. A row is an array of cells
 * from column 0 to its last cell, with null for empty cells.
 */
public class Sheet
{
	private final String m_Name;
	private final List<Cell[]> m_Rows;

	public Sheet(String name, List<Cell[]> rows)
	{
		m_Name = name;
		m_Rows = rows;
	}

	public String getName()
	{
		return m_Name;
	}

	public int getRowCount()
	{
		return m_Rows.size();
	}

	/**
	 * @throws IndexOutOfBoundsException past the last row
	 */
	public Cell[] getRow(int index)
	{
		return m_Rows.get(index);
	}
}
