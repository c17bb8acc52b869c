package com.alvator.report2.engine;

/**
* Dot matrix printer rendering pipeline.
*/

public class LPTPipeline extends AbstractPipeline
{
	/**
	* Logical renderer object.
	*/
	protected LogicalRendererEngine m_LogicalRenderer;

	/**
	* Constructs a new LPT rendering pipeline.
	*/
	public LPTPipeline ()
	{
		initFeature ("DefaultFileExtension", ".lpt");

		// Dot-matrix output always uses paged layout, whatever the source.
		m_LogicalRenderer = new PagedLogicalRendererEngine ();
	}


	///////////////////////////////////////////////
	//  public routines
	///////////////////////////////////////////////

	/**
	* Returns the logical renderer for the source.
	* @param source the Source
	* @return the LogicalRendererEngine.
	*/
	public LogicalRendererEngine getLogicalRendererEngine (Source source)
	{
		return m_LogicalRenderer;
	}

	/**
	* Get the PageListener.
	* @param result The Result to store rendered output in.
	* @return the PageListener.
	*/
	public PageListener getPageListener (Result result)
	{
		return new LPTPageListener (result);
	}

	/**
	* Dispose pipeline.
	*/
	public void dispose ()
	{
		// Drops the renderer reference before the base class disposes its own state.
		m_LogicalRenderer = null;

		super.dispose ();
	}
}
