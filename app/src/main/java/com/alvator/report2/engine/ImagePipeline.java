package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.report2.raw.model.RenderDetails;

import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;

public class ImagePipeline extends AbstractPipeline implements IMIMETypeConfig
{
	/**
	* Logical renderer object.
	*/
	protected LogicalRendererEngine m_LogicalRenderer;

	/**
	* Tree renderer object.
	*/
	protected LogicalRendererEngine m_TreeRenderer;

	/**
	* MIME type that we will render to.
	*/
	protected MimeType m_MimeType;

	/**
	* Constructs a new image rendering pipeline.
	*/
	public ImagePipeline ()
	{
		// The default extension assumes zipped output; the actual image type comes from
		// setMIMEType.
		initFeature ("DefaultFileExtension", ".zip");

		m_LogicalRenderer = new PagedLogicalRendererEngine ();
		m_TreeRenderer = new TreeLogicalRendererEngine ();
	}


	///////////////////////////////////////////////
	//  public routines
	///////////////////////////////////////////////

	/**
	* Set the MIME type.
	*/
	public void setMIMEType (MimeType mimeType)
	{
	    m_MimeType = mimeType;
	}

	/**
	* Chooses the logical renderer for the source.
	* @param source the Source
	* @return the LogicalRendererEngine.
	*/
	public LogicalRendererEngine getLogicalRendererEngine (Source source)
	{
	    boolean tree = false;

	    // setMIMEType must be called before this, or this throws a NullPointerException.
	    RenderDetails rd = source.getRawReport ().getRenderDetails (m_MimeType.value());

	    if (rd != null)
		tree = rd.isSet ("Tree");

	    // Tree layout is used only when render details exist and set Tree; otherwise pages are
	    // laid out normally.
	    if (tree)
		return m_TreeRenderer;
	    else
		return m_LogicalRenderer;
	}

	/**
	* Get the PageListener.
	* @param result The Result to store rendered output in.
	* @return the PageListener.
	*/
	public PageListener getPageListener (Result result)
	{
		return new ImagePageListener (result);
	}

	/**
	* Dispose pipeline.
	*/
	public void dispose ()
	{
		m_LogicalRenderer = null;
		m_TreeRenderer = null;

		super.dispose ();
	}

	/**
	* Get the extension
	*/
	protected String getExtension (ImageWriter imageWriter)
	{
		ImageWriterSpi spi = imageWriter.getOriginatingProvider ();
		String s[] = spi.getFileSuffixes ();
		String extension = "";
		if (s.length != 0)
		{
			extension = "."+s[0];
		}
		return extension;
 	}
}
