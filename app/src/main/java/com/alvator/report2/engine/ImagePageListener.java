package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.raw.model.RenderDetails;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
* PageListener which handles pages described in a PageSource
* by image rendering.
* <P>For an archive mime type, each page is written as a separate
* image entry in a ZIP file; otherwise only the first page is
* written as a single image.
*/

public class ImagePageListener implements PageListener
{
	/**
	* Destination for rendered pages.
	*/
	private Result			m_Result;

	/**
	* Image mime type.
	*/
	private MimeType		m_MimeType;

	/**
	* Image writer for writing out image.
	*/
	private ImageWriter		m_ImageWriter;

	/**
	* Renderer.
	*/
	private EyeRenderer		m_Renderer;

	/**
	* Page count.
	*/
	private int			m_PageCount;

	/**
	* Zip output stream.
	*/
	private ZipOutputStream		m_ZipOutputStream;

	/**
	* Image resolution.
	*/
	private int 			m_DPI = 72;

	/**
	* Greyscale mode.
	*/
	private boolean 		m_Greyscale;

	/**
	* Image type.
	*/
	private int 			m_Type;

	/**
	* Construct page listener encapsulating the result.
	* @param result the required result.
	*/
	public ImagePageListener (Result result)
	{
		m_Result = result;
	}

	/**
	* Starts a report.
	* @exception RenderException RenderException
	*/
	public void startReport (PageSource pageSource) throws RenderException
	{
		// An archive type such as a zipped image is reduced to the image type inside it so an
		// ImageIO writer can be found.
		m_MimeType = m_Result.getMimeType ();
		if (MimeTypes.isArchiveMimeType (m_MimeType))
			m_MimeType = MimeTypes.getContents (m_MimeType);

		// The first registered writer for the type is used; none at all means the type cannot be
		// rendered.
		Iterator i = ImageIO.getImageWritersByMIMEType (m_MimeType.value ());
		if (i.hasNext ())
			m_ImageWriter = (ImageWriter)i.next ();
		else
		{
			throw new RenderException ("Invalid MimeType: "+m_MimeType+" for ImagePipeline");
		}

		m_Renderer = new EyeRenderer (true);

		RenderDetails rd = pageSource.getRenderDetails ();

		m_Greyscale = rd.isSet ("Greyscale");
		try
		{
		    // A missing or non-numeric DPI leaves the default of 72.
		    m_DPI = Integer.parseInt (rd.getParameterValue ("DPI"));
		}
		catch (NumberFormatException e)
		{
		}

		MimeType mimeType = m_Result.getMimeType ();
		// Image type is chosen on the result's original type; WBMP is always binary even when
		// greyscale is set, and JPEG and BMP get RGB without alpha.
		if (MimeTypes.WBMP ().equals (mimeType) || 
		    MimeTypes.WBMP_ZIP ().equals (mimeType))
		    m_Type = BufferedImage.TYPE_BYTE_BINARY;
		else if (m_Greyscale)
		    m_Type = BufferedImage.TYPE_BYTE_GRAY;
		else if (MimeTypes.JPEG ().equals (mimeType) || 
			 MimeTypes.JPEG_ZIP ().equals (mimeType))
		    m_Type = BufferedImage.TYPE_INT_RGB;
		else if (MimeTypes.BMP ().equals (mimeType) || 
			 MimeTypes.BMP_ZIP ().equals (mimeType))
		    m_Type = BufferedImage.TYPE_INT_RGB;
		else
		    m_Type = BufferedImage.TYPE_INT_ARGB;

		m_Renderer.startReport (pageSource);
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
	* @param page the page
	* @exception RenderException RenderException
	*/
	public void addPage (Page page) throws RenderException
	{
		// Without an archive only the first page is written; later pages are only counted.
		if (!MimeTypes.isArchiveMimeType (m_Result.getMimeType ()))
		{
			if (m_PageCount == 0)
			{
				try
				{
					OutputStream os = m_Result.getOutputStream ();
					writeImage (os, page, 0);
					os.close ();
				}
				catch (IOException e)
				{
					throw new RenderException ("Can't write single image: "+e, e);
				}
			}
			m_PageCount++;
		}
		else
		{
			// archive

			int horizontalPages = page.getPageSetup ().getHorizontalPageCount ();
			for (int horizontalIndex = 0; horizontalIndex < horizontalPages; horizontalIndex++)
			{
				// Entries are named by running page count, with a horizontal index suffix only
				// when the page spans several widths, e.g. "Page 3_2" plus the writer's suffix.
				String name = "Page "+(m_PageCount + 1);
				if (horizontalPages > 1)
				    name += "_"+(horizontalIndex + 1);
				name += getExtension (m_ImageWriter);

				try
				{
					// The zip is opened lazily so no archive is started until a page arrives.
					if (m_ZipOutputStream == null)
						m_ZipOutputStream = new ZipOutputStream (m_Result.getOutputStream ());

					ZipEntry ze = new ZipEntry (name);
					m_ZipOutputStream.putNextEntry (ze);

					writeImage (m_ZipOutputStream, page, horizontalIndex);
					// The renderer cache is cleared after each image to limit memory over many
					// pages.
					m_Renderer.disposeCache ();
				}
				catch (IOException e)
				{
					throw new RenderException ("Can't write image: "+e, e);
				}
				m_PageCount++;
			}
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
	* Ends the report.
	* @exception RenderException RenderException
	*/
	public void endReport (PageSource pageSource) throws RenderException
	{
		try
		{
			// flush and close zip output stream
			if (m_ZipOutputStream != null)
				m_ZipOutputStream.close ();
		}
		catch (IOException e)
		{
			throw new RenderException ("Error closing stream: "+e, e);
		}
		m_ImageWriter = null;
		m_Renderer = null;
		m_Result = null;
		m_ZipOutputStream = null;
	}


	///////////////////////////////////////////////
	//  helpers
	///////////////////////////////////////////////

	/**
	* Write out the BufferedImage.
	*/
	protected void writeImage (OutputStream os, Page page, int horizontalIndex)
	throws IOException
	{
		// The image stream is flushed but not closed, so the underlying stream or zip entry stays
		// open for later writes.
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream (os);
		BufferedImage bi = m_Renderer.renderPageToImage (page, horizontalIndex, m_DPI, m_Type);
		m_ImageWriter.setOutput (ios);
		ImageWriteParam param = m_ImageWriter.getDefaultWriteParam ();
		m_ImageWriter.write (null, new IIOImage (bi, null, null), param);
		ios.flush ();
	}

	/**
	* Get the extension
	*/
	protected String getExtension (ImageWriter imageWriter)
	{
		ImageWriterSpi spi = imageWriter.getOriginatingProvider ();
		String s[] = spi.getFileSuffixes ();
		String extension = "";
		// A writer with no registered suffixes gives an empty extension.
		if (s.length != 0)
		{
			extension = "."+s[0];
		}
		return extension;
	}
}
