package com.alvator.report2.engine;

import com.alvator.arch.IDisposable;
import com.alvator.graphics.font.IFontMeasurerFactory;
import com.alvator.report2.RenderException;

/**
 * This class defines the interface for performing rendering of a
 * report request a file.
 *
 * Pipelines should be implemented with no state in order to support large
 * concurrency
 */
public interface Pipeline extends IDisposable {

	/** Key for the default file extension ("DefaultFileExtension") */
	public final static String DEFAULT_FILE_EXTENSION = "DefaultFileExtension";
	
	/**
	 * Renders the report from the given source to the given result. This method
	 * throws a render exception if any errors occur during parsing
	 */
	public void process(Source source_, Result result_)
		throws RenderException;

	/**
	 * Returns whether the given feature is supported
	 */
	public boolean supportsFeature(String feature_);

	/**
	 * Sets the given feature in context of the current rendering context
	 */
	public void setFeature(String feature_, String value_);

	/**
	 * Gets the given feature and return its value
	 */
	public String getFeature(String feature_);

	/**
	 * Disposes of any resources allocated during processing
	 */
	public void dispose();

    /** Returns font measuring methods for this DPI */
	public IFontMeasurerFactory getFontMeasurerFactory();
}
