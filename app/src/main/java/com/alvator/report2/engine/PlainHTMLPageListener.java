package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.html.HTMLOutputter;
import com.alvator.report2.html.PlainHTMLGenerator;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.raw.model.RenderDetails;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of the PageListener interface for handling HTML pages. The logic to handle the
 * page by page details are encapsulated in a PlainHTMLGenerator instances.
 **/
public class PlainHTMLPageListener implements PageListener {

	/**
	 * Create a listener that writes the generated pages to the given result.
	 **/
	public PlainHTMLPageListener(Result result_) {
		m_Result = result_;
	}


	/**
	 * Called at the start of the report, create a generator for the page
	 * and writer for the stream
	 */
	public void startReport(PageSource ps_) throws RenderException {
		//create the generator
		m_Generator = getGenerator(ps_);

		//open the stream
		try {
			// The stream is opened once per report and is closed only in endReport.
			m_Out = m_Result.getOutputStream();
		} catch (IOException e) {
			throw new RenderException(
				"Error opening output stream: " + e,
				e
			);
		}
	}


	/** At the start of each page sequence, do nothing */
	public void startPageSequence(PageSequence ps_) throws RenderException {}

	/**
	 * Pass a page down to the writer
	 **/
	public void addPage(Page page_) throws RenderException {
		//render the page
		m_Generator.renderPage(page_);
	}


	/** At the end of each page sequence, do nothing */
	public void endPageSequence(PageSequence ps_) throws RenderException {}


	/**
	 * Called when the report ends, normal behavior is to write out the page
	 * then the end of document
	 **/
	public void endReport(PageSource ps_) throws RenderException {
		try {
			// Pages are buffered in the generator and written out only here, at the end of the
			// report.
			try {
				m_Generator.writePages(m_Out);
				m_Out.flush();
			} finally {
				m_Out.close();
			}
		} catch (IOException e) {
			throw new RenderException("Error writing page: " + e, e);
		}

		//clear memory
		m_Result = null;
		// References are dropped after the stream is closed, so this listener cannot be used for
		// another report without a new startReport.
		m_Generator = null;
		m_Out = null;
	}


	/**
	 * Returns the generator to use for this page output. Subclasses can override
	 * this to use a different outputter
	 **/
	protected PlainHTMLGenerator getGenerator(PageSource ps_) {
		RenderDetails rd = ps_.getRenderDetails();
		// Only the exact value "Yes" turns header skipping on; any other value or none leaves
		// headers in.
		boolean skipHeaders = "Yes".equals(rd.getParameterValue("SkipHeaders"));
		HTMLOutputter outputter = new HTMLOutputter(skipHeaders);
		return new PlainHTMLGenerator(ps_.getLogicalReport(),outputter);
	}


	/** the generator to use to create characters to the document */
	private PlainHTMLGenerator m_Generator;

	/** the target result stream for this rendering session */
	private Result m_Result;
	/** the opened output stream */
	private OutputStream m_Out;

}
