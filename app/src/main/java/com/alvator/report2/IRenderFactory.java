package com.alvator.report2;

import com.alvator.report2.logical.renderer.ILogicalRenderer;

import java.util.Map;
import java.util.Set;

/**
 * This interface is used to get information about embedded PDF fonts.
 *
 * TODO: use IAdaptable?
 */

public interface IRenderFactory
{
	/**
	 * Return LogicalRenderer for the specified mime type. If null, then use
	 * the report's default mime type.
	 */
	ILogicalRenderer getLogicalRenderer(String mimeType);

	/**
	 * Names of fonts offered for PDF font selection.
	 */
	Set<String> getPDFSelectorFontNames();

	/**
	 * Maps a PDF font name to the encoding used when embedding it.
	 */
	Map<String,String> getPDFFontEncodingMap();

	/**
	 * Get a property specific to the implementation of this interface.
	 */
	String getProperty(String name);
}
