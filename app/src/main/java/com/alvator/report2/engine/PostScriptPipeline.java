package com.alvator.report2.engine;

import com.alvator.arch.ElxLoggerJ;

import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

/**
 * This class defines the pipeline for performing rendering of a
 * report request to postscript. This is intended for printing only.
 */
public class PostScriptPipeline extends AbstractPipeline {

	/**
	 * Creates a new class for rendering postscript
	 */
	public PostScriptPipeline() throws PipelineException {

		//setup the feature to hold the default file extension
		initFeature(DEFAULT_FILE_EXTENSION, ".ps");

		//construct the logical renderer engine
		m_LogicalRenderer = new PagedLogicalRendererEngine();
	}


	/**
	 *  Returns the logical renderer used as a first step during rendering
	 */
	public LogicalRendererEngine getLogicalRendererEngine(Source source_) {
		return m_LogicalRenderer;
	}

	/**
	 * Returns a pipeline listener for streamed output of pages
	 */
	public PageListener getPageListener(Result result_) {
		return new PostScriptPageListener(result_);
	}


	/**
	 * Return a media size name given the height and width (in 1440 based UI units)
	 * (1inch = 25.4mm)
	 **/
	public static MediaSizeName getNameFromMediaSize(
			float width_,
			float height_) {

		//convert from UI units to millimeters
		try {
			// UI units are 1440 per inch; for example, 11906 × 25.4 / 1440 is about 210 mm.
			width_ = width_ * (float) 25.4 / 1440;
			height_ = height_ * (float) 25.4 / 1440;

			//find the closest match in millimeters
			MediaSizeName mediaName = MediaSize.findMedia(width_, height_, MediaSize.MM);

			//if found, return the value, otherwise return null (may cause an error)
			if (mediaName != null)
                return mediaName;
            else
                return null;
		} catch (Exception e) {
			// The values logged are the converted millimetre values, not the ones passed in.
			m_Log.warn("MediaSizeName error: width=" + width_ + ", height=" + height_);
		}

	   	// A null result means no media size was matched.
	   	return null;

	}

	/** Logger */ private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PostScriptPipeline.class);

	/** the instance that performs logical rendering */
	protected LogicalRendererEngine m_LogicalRenderer;
}
