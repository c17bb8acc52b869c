package com.alvator.report2.logical;

import com.alvator.arch.IDisposable;

/**
 * Tracks remaining body height and column position while content is laid out on a page.
 */
public interface IPaginator extends IDisposable
{
	/**
	 * Checks if there are more columns configured on the model.
	 * @return true if there are more columns.
	 */
	public boolean hasColumns();

	/**
	 * Checks if there are more columns left without going to a new column first.
	 */
	public boolean hasMoreColumns();
        
	/**
	 * Moves to a new column.
	 */
	public void newColumn();

	/**
	 * Gets the current column number.
	 * @return Column Number
	 */
	public int getColumnNumber();

	/**
	 * Gets the usable height on the body for this particular page.
	 * @return Physical height minus offsets
	 */
	public int getBodyHeight();

	/**
	 * Gets the usable width on the body for this particular page.
	 * @return Physical width minus offsets
	 */
	public int getUsableWidth();

	/**
	 * Checks to see how much room is left on the page.
	 */
	public boolean canFit(int height);

	/**
	 * Gets the available height left.
	 */
	public int getAvailableHeight();

	/**
	 * Subtracts height from the available height (to be called after an item has been rendered).
	 */
	public void add(int height);
	
	/**
	 * Checks if we are at the top of the page so that we can skip over group headers.
	 */
	public boolean isAtTop();
        
	/**
	 * Resets the available height (to be called after a new page or something like that).
	 */
	public void initAvailableHeight();
}
