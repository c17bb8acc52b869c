package com.alvator.report2.logical.model;

import java.util.Iterator;

/**
 * Provides a method to merge versions of a LogicalReport.
 */
public class LogicalReportMerger
{
	/**
	 * Merging is not implemented; always returns null.
	 * 
	 * @param versions
	 *            Array of different versions of the LogicalReport
	 * @return null
	 */
	public static LogicalReport merge(LogicalReport[] versions)
	{
		return null;
	}

	/**
	* Shifts all Font IDs by a given amount in the given PageSequence
	* @param pageSequence PageSequence to be processed
	* @param shift Amount to shift the Font IDs
	*/
	protected static void shiftFontIds(PageSequence pageSequence, int shift)
	{
		// For each page this visits the header, then every body part, then the footer. getBody()
		// is not null-checked, so it must be present.
		Iterator pages = pageSequence.getPageList().iterator();
		for (; pages.hasNext();) {
			Page aPage = (Page) pages.next();
			shiftFontIds(aPage.getPageHeader(), shift);
			Iterator bodyParts = aPage.getBody().getBodyPartList().iterator();
			// Each BodyPart is passed to the LogicalElementHolder overload.
			for (; bodyParts.hasNext(); shiftFontIds((BodyPart) bodyParts.next(),
					shift));
			shiftFontIds(aPage.getPageFooter(), shift);
		}
	}

	/**
	* Shifts all Font IDs by a given amount in the given LogicalElementHolder
	* @param lElementHolder LogicalElementHolder to be processed
	* @param shift Amount to shift the Font IDs
	*/
	protected static void shiftFontIds(LogicalElementHolder lElementHolder,
			int shift)
	{
		// A null holder, such as a page with no header or footer, is skipped.
		if (lElementHolder == null)
			return ;
		// A Columns holder is walked through its columns' body parts instead of its logical
		// element list.
		if (lElementHolder instanceof Columns) {
			Columns columns = (Columns) lElementHolder;
			for (Column c : columns.getColumnList())
				shiftFontIds(c, shift);
		} else{
			for (LogicalElement e : lElementHolder.getLogicalElementList()) 
					shiftFontIds(e, shift);
		}
	}

	/**
	* Shifts all Font IDs by a given amount in the given Column
	* @param column Column to be processed
	* @param shift Amount to shift the Font IDs
	*/
	protected static void shiftFontIds(Column column, int shift)
	{
		for (BodyPart bp : column.getBodyPartList())
			shiftFontIds(bp, shift);
	}

	/**
	* Shifts all Font IDs by a given amount in the given LogicalElement
	* @param lElement LogicalElement to be processed
	* @param shift Amount to shift the Font IDs
	*/
	protected static void shiftFontIds(LogicalElement lElement, int shift)
	{
		// need to figure out what and where the font ids go
	}
}
