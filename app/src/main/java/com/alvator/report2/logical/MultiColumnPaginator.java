package com.alvator.report2.logical;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.RenderException;
import com.alvator.report2.raw.model.Section;

/**
  MultiColumnPaginator.java Super set of pagination: multiple-column
  support.
  Basically adds tracking for the column and "top-line" of the current
  column.
  */
public class MultiColumnPaginator extends Paginator
{
	protected int m_Column   = 0;
	protected int m_MaxColY;
	/**
	 * Y at which the current row of columns starts; each new column goes back to this line.
	 */
	protected int m_TopY;		// Line for top of column

	/**
	  * Multi-column Paginator constructor.
	  */
	public MultiColumnPaginator(Section section, boolean suppressDeadHeight)
		throws RenderException
	{
		super(section, suppressDeadHeight);
	}
	/*========================================================================
	 *
	 * logState() Display paginator state
	 *
	 *======================================================================*/
	@Override
	public void logState()
	{
		m_Log.debug(  "m_Y="        + m_Y
					+ " m_Page="   + m_Page
					+ " m_Column=" + m_Column
					+ " atTop=" + isAtTop()
					+ " m_DeadHeight=" + m_DeadHeight
					);
	}


	/*************************************************************************
	 *
	 * MULTI-COLUMN QUERY METHODS
	 *
	 *************************************************************************/
	@Override
	public boolean hasColumns()
	{
		return m_PageSetup.getColumnCount() > 1;
	}

	@Override
	public boolean hasMoreColumns()
	{
		// Columns are counted from zero; with a count of 3, columns 0 and 1 have more to follow.
		return (m_Column+1) < m_PageSetup.getColumnCount();
	}

	public boolean isAcrossThenDown()
	{
		return hasColumns() && m_Layout == ACROSS_THEN_DOWN;
	}

	/*************************************************************************
	 *
	 * MULTI-COLUMN PAGINATION
	 *
	 *************************************************************************/
	/*================================================================
	 *
	 * startOfColumns() Start of column processing.
	 *
	 * Columns start at the current line.
	 *
	 *===============================================================*/
	public void startOfColumns()
	{
		m_Column   = 0;
		m_TopY     = m_Y;
		m_MaxColY  = m_Y;
	}

	/*================================================================
	 *
	 * newColumn() Start a new column.
	 *
	 * This method starts a new column ("within" the same horizontal page
	 * of the report). Acts like newPage();
	 *
	 *===============================================================*/
	@Override
	public void newColumn()
	{
		m_Column++;
		// Records how far the column just finished reached before Y goes back to the top, so
		// endOfColumns can find the lowest point.
		m_MaxColY = Math.max(m_MaxColY, m_Y);
		m_Y       = m_TopY;
		
		setAtTop(true);
	}

	/*================================================================
	 *
	 * endOfColumns()
	 *
	 * Moves Y to the lowest line reached across all columns.
	 * The column is left unchanged.
	 *
	 *===============================================================*/
	public void endOfColumns()
	{
		// For example, columns ending at 300 and 250 leave Y at 300.
		m_Y = Math.max(m_MaxColY, m_Y);
	}

	/*================================================================
	 * 
	 * newPage() Over ridden to reset multi-column stuff.
	 *
	 *===============================================================*/
	@Override
	public void newPage(boolean force)
	{
		super.newPage(force);
		// Columns on a new page start from 0 at the page top; m_MaxColY restarts at the page top.
		m_TopY = 0;
		m_MaxColY = 0;
		m_Column = 0;
	}
	
	public int getHorizontalPageCount()
	{	
		return m_PageSetup.getHorizontalPageCount();
		
	}
	
	@Override
	public int getColumnNumber()
	{
		// Reported as a one-based number; the internal column index is zero-based.
		return m_Column + 1;
	}
	
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(MultiColumnPaginator.class);
}
