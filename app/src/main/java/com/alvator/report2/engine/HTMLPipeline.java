package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;

/**
* Streamed rendering pipeline which generates HTML as output.
*/

public class HTMLPipeline extends AbstractPipeline
{
	/**
	* Streamed logical renderer object.
	*/
	private LogicalRendererEngine m_StreamedLogicalRenderer;

	/**
	* Constructs a new HTML rendering pipeline.
	*/
	public HTMLPipeline ()
	{
		// This pipeline always uses the streamed logical renderer, whatever the source.
		initFeature ("DefaultFileExtension", ".html");

		m_StreamedLogicalRenderer = new StreamedLogicalRendererEngine ();
	}


	///////////////////////////////////////////////
	//  public routines
	///////////////////////////////////////////////

	/**
	* Return the mime type of this pipeline.
	*/
	public MimeType getMimeType (){
		return MimeTypes.HTML ();
	}

	/**
	* Returns the streamed logical renderer.
	*/
	public LogicalRendererEngine getLogicalRendererEngine (Source source)
	{
		return m_StreamedLogicalRenderer;
	}

	/**
	* Get the PageListener.
	* @param result The Result to store output in.
	* @return the PageListener.
	*/
	public PageListener getPageListener (Result result)
	{
		// Output is plain HTML rather than the zip produced by HTMLPageListener.
		return new PlainHTMLPageListener (result);
	}

	/**
	* Dispose renderer.
	*/
	public void dispose ()
	{
		// Drops the renderer reference before the base class disposes its own state.
		m_StreamedLogicalRenderer = null;
		super.dispose ();
	}
}
