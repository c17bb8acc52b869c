package com.alvator.report2.logical;

import com.alvator.report2.RenderException;
import com.alvator.report2.raw.model.Section;

/**
 * An AcrossThenDown MultiColumnPaginator for streamed output
 */
public class AcrossThenDownStreamedPaginator extends MultiColumnPaginator
{
	/**
	 * movablePageHeader is passed straight to MultiColumnPaginator.
	 */
	public AcrossThenDownStreamedPaginator(Section section, boolean movablePageHeader)
			throws RenderException 
	{
		super(section, movablePageHeader);
	}

	/**
	 * There are no pages until render finished
	 */
	public void newPage(boolean hardBreak) 
	{
		// There are no pages until render finished
	}

	/**
	 * Elements always fit because report grows downwards
	 */
	public boolean canFit(int height) {
		// Always fit
		return true;
	}

}
