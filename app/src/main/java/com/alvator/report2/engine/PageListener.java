package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;

/**
 * This interface is passed as an event listener to a pipeline which outputs some
 * representation of a report page by page. The logic for a page-by-page event model
 * is encapsulated in an implementation of this interface.
 * <p>
 * A single report consists of events reported in the following order. (Note that printed (postscript)
 * reports have not page sequences).
 * <br>
 * <ol type="A">
 * 	<il>startReport</il>
 *	<il>startPageSequence</il>
 * 	<ol type="1">
 * 		<il>addPage</il>
 * 		<il> ... <i>(repeated for each page)</i> ...</il>
 *		</ol>
 *	<il>repeat all 1's for each additional page sequence</i></il>
 *	<il>endPageSequence</il>
 *	<il>endReport</il>
 *	</ol>
 **/
public interface PageListener {

	/**
	 * Called when the pipeline starts to process a report. The page source can be
	 * used to supply details about the current report (DPI etc.)
 	*/
	public void startReport(PageSource ps_) throws RenderException;

	/**
	 * Called for each page sequence in the report. The page sequence can be
	 * used to supply details about the current report (DPI etc.)
 	*/
	public void startPageSequence(PageSequence ps_) throws RenderException;

	/**
	 * Called when the pipeline produces a page output. A page has width, height,
	 * and total DPI.
 	*/
	public void addPage(Page page_) throws RenderException;

	/**
	 * Called at the end of each page sequence processed by the pipeline.
 	*/
	public void endPageSequence(PageSequence ps_) throws RenderException;

	/**
	 * Called when the pipeline ends processing a report.
	 */
	public void endReport(PageSource ps_) throws RenderException;
}
