/*
 * Supplies a physical renderer for an output file name, along with the MIME type the factory
 * reports.
 */
package com.alvator.report2.physical;

import com.alvator.arch.MimeType;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;

public interface IPhysicalRendererFactory {

	public IPhysicalRenderer getRenderer(String filename);
	public MimeType getMimeType();

}
