package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.BodyPart;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.logical.model.LogicalElementHolder;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RenderDetails;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
* PageListener which handles pages described in a PageSource
* by fully streamed Glint rendering.
* <P>In fully streamed rendering, all pages are added in a
* single pass, sequentially in a single stream with no
* packaging, such as a ZIP file.
*/

public class GlintStreamPageListener implements PageListener
{
	/**
	* True once the renderer has been initialised.
	*/
	private boolean			m_Initialised;

	/**
	* Source of pages.
	*/
	private PageSource		m_PageSource;

	/**
	* Destination for rendered pages.
	*/
	private Result			m_Result;

	/**
	* Output stream.
	*/
	private OutputStream		m_OutputStream;

	/**
	* Renderer.
	*/
	private EyeRenderer		m_Renderer;

	/**
	* Paged rendering?
	*/
	private boolean			m_Paged;

	/**
	* Fill background on pages?
	*/
	private boolean			m_FillBackground;

	/**
	* Construct page listener encapsulating the result.
	* @param result the required result.
	*/
	public GlintStreamPageListener (Result result)
	{
		m_Result = result;
	}


	///////////////////////////////////////////////
	//  initialisation
	///////////////////////////////////////////////

	/**
	* Starts a report.
	*/
	public void startReport (PageSource pageSource)
	{
		m_PageSource = pageSource;
	}

	/**
	* Opens the output stream.
	* @exception RenderException RenderException
	*/
	private void init () throws RenderException
	{
		// Set before the work below so that a failure part-way still lets endReport see the
		// listener as started.
		m_Initialised = true;
		try
		{
			RenderDetails rd = m_PageSource.getRenderDetails ();
			m_Paged = isPaged (rd);
			m_FillBackground = isFillBackground (rd);
			m_OutputStream = m_Result.getOutputStream ();
			// Normalise is always on for streamed Glint output.
			m_Renderer = new GlintRenderer (m_OutputStream, true);
			m_Renderer.startReport (m_PageSource);
		}
		catch (IOException e)
		{
			throw new RenderException ("Can't open output stream: "+e, e);
		}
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
		// Setup is deferred to the first page sequence, so a report with no sequences never opens
		// the output stream.
		if (!m_Initialised)
			init ();

		m_Renderer.startPageSequence (pageSequence);
	}

	/**
	* Called as the page is processed by the rendering chain.
	* Defers to GlintRenderer to render the page.
	* @param page the page
	*/
	public void addPage (Page page) throws RenderException
	{
		// For unpaged output the page is shrunk to its content before rendering, which also
		// reduces it to one horizontal page width.
		if (!m_Paged)
			adjustHeight (page);

		int horizontalPageCount = page.getPageSetup ().getHorizontalPageCount ();
		for (int horizontalIndex = 0; horizontalIndex < horizontalPageCount; horizontalIndex++)
		{
			m_Renderer.renderPage (page, horizontalIndex, m_FillBackground);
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
		// Nothing is closed if no page sequence ever started, because no stream was opened.
		if (m_Initialised)
		{
			if (m_Renderer != null && m_OutputStream != null)
			{
				try
				{
					try
					{
						m_Renderer.endReport (pageSource);
					}
					finally
					{
						// The renderer must finish writing before the stream is closed.
						m_OutputStream.close ();
					}
				}
				catch (IOException e)
				{
					throw new RenderException ("Can't close output stream: "+e, e);
				}
				m_Result = null;
				m_Renderer = null;
				m_OutputStream = null;
			}
		}
	}


	///////////////////////////////////////////////
	//  helpers
	///////////////////////////////////////////////

	/**
	* See if paged rendering is specified.
	*/
	public static boolean isPaged (RenderDetails rd)
	{
		// With no render details, paged output is the default.
		if (rd == null)
			return true;

		// Only the exact value "Yes" counts as true; a missing parameter defaults to "Yes".
		return "Yes".equals (rd.getParameterValue ("Paged", "Yes"));
	}

	/**
	* See if we fill pages with background.
	*/
	public static boolean isFillBackground (RenderDetails rd)
	{
		if (rd == null)
			return true;

		return "Yes".equals (rd.getParameterValue ("FillBackground", "Yes"));
	}

	/**
	* Adjusts the page's height to just encompass the total
	* area occupied by elements.  This is used when we're
	* doing unpaged/streamed output.
	* <P>Widths are also adjusted resulting in horizontal pages
	* being ignored.
	*/
	public static void adjustHeight (Page page)
	{
		PageSetup ps = page.getPageSetup ();

		int maxWidth = 0;
		// Height starts at the top margin and then sums header, every body part and footer, e.g.
		// top 20 + header 50 + parts 100 and 200 + footer 30 + bottom 20 gives 420.
		int totalHeight = ps.getTop ();

		// page header

		PageHeader ph = page.getPageHeader ();
		if (ph != null)
		{
			int width = getWidth (ph);
			maxWidth = Math.max (maxWidth, width);
			totalHeight += ph.getHeight ();
		}

		// body parts

		BodyPart bp;
		Iterator bpi = page.getBody ().getBodyPartIterator ();
		while (bpi.hasNext ())
		{
			bp = (BodyPart)bpi.next ();

			int width = getWidth (bp);
			maxWidth = Math.max (maxWidth, width);
			totalHeight += bp.getHeight ();
		}

		// page footer

		PageFooter pf = page.getPageFooter ();
		if (pf != null)
		{
			int width = getWidth (pf);
			maxWidth = Math.max (maxWidth, width);
			totalHeight += pf.getHeight ();
		}

		// adjust width and height

		maxWidth += (ps.getLeft () + ps.getRight ());
		totalHeight += ps.getBottom ();
		ps.setWidth (maxWidth);
		ps.setHeight (totalHeight);
	}

	/**
	* Gets the width of the specified logical element holder.
	*/
	private static int getWidth (LogicalElementHolder holder)
	{
		int width = 0;
		LogicalElement le;
		Iterator lei = holder.getLogicalElementIterator ();
		while (lei.hasNext ())
		{
			le = (LogicalElement)lei.next ();
			// Width is the furthest right edge of any element, so an empty holder gives 0.
			width = Math.max (width, le.getLeft () + le.getWidth ());
		}
		return width;
	}
}
