package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.report2.raw.model.RenderDetails;

/**
* Rendering pipeline which generates a zip containing HTML output.
*/

public class HTMLZipPipeline extends AbstractPipeline
{
	/**
	* Streamed logical renderer object.
	*/
	private LogicalRendererEngine m_StreamedLogicalRenderer;

	/**
	* Sectioned logical renderer object.
	*/
	private LogicalRendererEngine m_SectionedLogicalRenderer;

	/**
	* Paged logical renderer.
	*/
	private LogicalRendererEngine m_PagedLogicalRenderer;

	/**
	* Tree logical renderer.
	*/
	private LogicalRendererEngine m_TreeLogicalRenderer;

	/**
	* Constructs a new HTML zip rendering pipeline.
	*/
	public HTMLZipPipeline ()
	{
		initFeature ("DefaultFileExtension", ".html.zip");

		m_StreamedLogicalRenderer = new StreamedLogicalRendererEngine ();
		m_SectionedLogicalRenderer = new SectionedLogicalRendererEngine ();
		m_PagedLogicalRenderer = new PagedLogicalRendererEngine ();
		m_TreeLogicalRenderer = new TreeLogicalRendererEngine ();
	}


	///////////////////////////////////////////////
	//  public routines
	///////////////////////////////////////////////

	/**
	* Return the mime type of this pipeline.
	*/
	public MimeType getMimeType (){
		return MimeTypes.HTML_ZIP ();
	}

	/**
	* Chooses the logical renderer from the render details.
	*/
	public LogicalRendererEngine getLogicalRendererEngine (Source source)
        {
            // Paged is the default when there are no render details, but when details exist an
            // unset Paged flag means unpaged.
            boolean paged = true;
            boolean sectioned = false;
            boolean tree = false;

	    RenderDetails rd = source.getRawReport ().getRenderDetails (getMimeType().value());

	    if (rd != null)
		paged = rd.isSet ("Paged");

	    // Choice order is Paged, then Sectioned, then Tree, then streamed; the first flag found
	    // set wins.
	    if (paged)
		return m_PagedLogicalRenderer;
	    else
	    {
		if (rd != null)
		    sectioned = rd.isSet ("Sectioned");

		if (sectioned)
		    return m_SectionedLogicalRenderer;
		else
		{
		    if (rd != null)
			tree = rd.isSet ("Tree");

		    if (tree)
			return m_TreeLogicalRenderer;
		    else
			return m_StreamedLogicalRenderer;
		}
	    }
	}

	/**
	* Get the PageListener.
	* @param result The Result to store output in.
	* @return the PageListener.
	*/
	public PageListener getPageListener (Result result)
	{
		// Every renderer choice writes through the same zip-producing listener.
		return new HTMLPageListener (result);
	}

	/**
	* Dispose renderer.
	*/
	public void dispose ()
	{
		m_StreamedLogicalRenderer = null;
		m_SectionedLogicalRenderer = null;
		m_PagedLogicalRenderer = null;
		m_TreeLogicalRenderer = null;
		super.dispose ();
	}
}
