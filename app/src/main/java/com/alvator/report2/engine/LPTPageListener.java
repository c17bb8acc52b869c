package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.physical.lpt.LPTRenderer;

import java.io.IOException;
import java.io.OutputStream;

/**
* PageListener which handles pages described in a PageSource
* by dot-matrix rendering.
*/

public class LPTPageListener implements PageListener
{
	/**
	* Result to store rendered pages.
	*/
	private Result 			m_Result;

	/**
	* Renderer encapsulating code that renders a page.
	*/
	private LPTRenderer		m_Renderer;

	/**
	* Output stream.
	*/
	private OutputStream		m_Out;

	/**
	* Construct page listener encapsulating the result.
	* @param result the required result.
	*/
	public LPTPageListener (Result result)
	{
		m_Result = result;
	}

	/**
	* Starts a report.
	*/
	public void startReport (PageSource pageSource) throws RenderException
	{
		try
		{
			// The stream is taken once at report start and used for every page.
			m_Out = m_Result.getOutputStream ();
		}
		catch (IOException e)
		{
			throw new RenderException ("Can't open output stream: "+e, e);
		}
		// The renderer is configured from the report's render details.
		m_Renderer = new LPTRenderer (pageSource.getRenderDetails ());
	}


	///////////////////////////////////////////////
	//  PageListener interface
	///////////////////////////////////////////////

	/**
	* Starts a page sequence.
	*/
	public void startPageSequence (PageSequence pageSequence)
	throws RenderException
	{
	}

	/**
	* Called as the page is processed by the rendering chain.
	* Defers to the renderer.
	* @param page the page
	*/
	public void addPage (Page page) throws RenderException
	{
		try
		{
			m_Renderer.renderPage (page, m_Out);
		}
		catch (IOException e)
		{
			throw new RenderException ("Can't write page: "+e, e);
		}

	}

	/**
	* Ends a page sequence.
	*/
	public void endPageSequence (PageSequence pageSequence)
	throws RenderException
	{
	}

	/**
	* Ends the report by closing the stream.
	*/
	public void endReport (PageSource pageSource)
	throws RenderException
	{
		try
		{
			// endReport closes the stream, so startReport must have succeeded first or this throws
			// a NullPointerException.
			m_Out.close ();
		}
		catch (IOException e)
		{
			throw new RenderException ("Can't close stream: "+e, e);
		}
		m_Result = null;
		m_Renderer = null;
		m_Out = null;
	}
}
