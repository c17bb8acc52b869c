package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.LogicalReport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This interface is used by pipeline implementations to process or transform
 * a logical report into a physical document
 * <p>
 * The implementation of this class will typically use PageListener
 * implementations to do the actual formatting of the document
 **/
public interface PhysicalRenderer {

    /**
     * Transforms a report into the given result. Note that in some cases,
     * a report may be dispatched to a print engine for immediate output.
     **/
	public void process(Pipeline pipeline_, LogicalReport report_, OutputStream out_) throws RenderException, IOException;

	/**
	 * Transform multiple reports into a single document result. 
	 */
	public void process(Pipeline pipeline_, LogicalReport[] report_, OutputStream out_) throws RenderException, IOException;
	
}
