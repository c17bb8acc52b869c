package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.LogicalRenderer;
import com.alvator.report2.logical.PagedRenderContainer;
import com.alvator.report2.logical.model.LogicalReport;

/**
 * Each call creates and disposes its own container, so the engine itself holds no state between
 * requests.
 */
public class PagedLogicalRendererEngine implements LogicalRendererEngine {

    /**
     * Perform logical rendering of a request containing a <code>RawReport</code>.
     * This returns a logical report containing one or more page sequences
     **/
    public LogicalReport process(LogicalRendererEngine.Request request_) throws RenderException {
		
		//initialize the logical renderer
        PagedRenderContainer rc = new PagedRenderContainer(request_);

		//perform the text layout
		try {
			
			//perform resolution of units and generation of a logical report
			return rc.get(LogicalRenderer.class).process(request_.getRawReport());
		} finally {
		 	
			//clean up internally allocated resources
			rc.dispose();
		}
    }
}
