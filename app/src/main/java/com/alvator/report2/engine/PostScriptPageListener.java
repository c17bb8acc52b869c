package com.alvator.report2.engine;

import com.alvator.arch.MimeTypes;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;

import java.io.IOException;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * Implementation of the PageListener interface for handling pages that should be sent
 * directly to a postscript stream.
 * <b>
 * Notes: <ul>
 *	When do we pass the printable the audit data and page format information?
 * </ul>
 **/
public class PostScriptPageListener implements PageListener {

	/**
	 * Create a Postscript page listener that writes to the output stream of
	 * the given result.
	 **/
	public PostScriptPageListener(Result result_) {
		m_Result = result_;
	}


	/**
	 * Called at the start of the report, open the stream and create
	 * the stream print service and printable
	 */
	public void startReport(PageSource ps_) throws RenderException {
		
		// Lookup takes the first factory that matches; if none exists, the empty array makes the
		// indexing throw before the null check is reached.
		try {
			//open the stream
			m_Out = m_Result.getOutputStream();
			
			//create the stream print service
			m_SPS = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE,
				MimeTypes.POSTSCRIPT().value()
				)[0].getPrintService(m_Out);
			
			//make sure the print service is valid
			if (m_SPS == null) {
				// The output stream was already opened before this point, and it is not closed on
				// this path.
				throw new RenderException("No Postscript StreamPrintService available");
			}
			
			
			///TODO: set up attributes and print request
			//how do we set up the attributes?
			
			HashPrintRequestAttributeSet printAttrst = 
				new HashPrintRequestAttributeSet();

			//create the non-threaded printable
			m_Printable = new PSNonThreadedPrintable(
				ps_, m_SPS, printAttrst, false);
		} catch (IOException e) {
			throw new RenderException(
				"Can't open stream: " + e,
				e
			);
		}
	}


	/** At the start of each page sequence, do nothing */
	public void startPageSequence(PageSequence ps_) throws RenderException {}

	/**
	 * Pass a page down to the printable (which will
	 * send it to the postscript stream)
	 **/
	public void addPage(Page page_) throws RenderException {
		
		//send the page down to the printable
		try {
			// Any exception from the printable, checked or not, is wrapped in a RenderException
			// for the pipeline.
			m_Printable.addPage(page_);
		} catch (Exception e) {
			throw new RenderException("Error detected during addPage", e);
		}
	}


	/** 
	 * At the end of each page sequence, do nothing.
	 * No need to open or close the stream here as this is 
	 * only done once.
	 * */
	public void endPageSequence(PageSequence ps_) throws RenderException {}


	/**
	 * Tell the printable that the document has ended, and wait for the
	 * print process to complete
	 **/
	public void endReport(PageSource ps_) throws RenderException {

		//signal the end of the report; the printable then prints
		//all buffered pages to the stream

		boolean printed = false;
		try {
			// In the non-threaded printable, endReport itself runs the whole print job, and join
			// does nothing afterwards.
			m_Printable.endReport();
			m_Printable.join();
			if (m_Printable.getException() != null) {
				throw new RenderException(
					"Error while printing: " + m_Printable.getException(),
					m_Printable.getException()
				);
			}
			printed = true;
		} catch (InterruptedException e) {
			throw new RenderException(
				"Print thread interrupted",
				e
			);
		} finally {
			if (!printed) {
				try {
					m_Out.close();
				} catch (IOException ignored) {
					// the print error is the one reported
				}
			}
		}

		//close the stream
		try {
			// When the result is a PostScriptResult, closing the stream is what copies the
			// buffered bytes to the real output.
			m_Out.close();
		} catch (IOException e) {
			throw new RenderException(
				"Can't close stream: " + e,
				e
			);
		}

		//cleanup
		m_Result = null;
		m_Out = null;
		m_SPS = null;
		m_Printable = null;
	}


	/** the target result stream for this rendering session */
	private Result m_Result;
	/** the physically opened output stream */
	private OutputStream m_Out;
	private StreamPrintService m_SPS;
	private PSNonThreadedPrintable m_Printable;
}
