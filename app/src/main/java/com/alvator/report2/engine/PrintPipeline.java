package com.alvator.report2.engine;

import com.alvator.report2.RenderException;

/**
 * The PrintPipeline class provides a pipeline engine which 
 * prints the report.
 */
public class PrintPipeline extends AbstractPipeline {
	// Render a pageable report
	@Override
	public void process(Source source, Result result) throws RenderException {
		// Adds nothing to the inherited processing; kept as an explicit override.
		super.process(source, result);
	}
	// Provide the appropriate logical renderer engine 
	@Override
	public LogicalRendererEngine getLogicalRendererEngine(Source source) {
		// The same renderer instance is shared by every source until dispose clears it.
		return m_LogicalRenderer;
	}
	// Provide the appropriate page listener 
	@Override
	public PageListener getPageListener(Result result) {
		// A new listener per result, since the listener holds state for one report.
		return new PrintPageListener(result);
	}
	// Dispose of the pipeline
	@Override
	public void dispose() {
		// After dispose the pipeline hands out a null renderer.
		m_LogicalRenderer = null;
		super.dispose();
	}


	// Cached logical renderer
	protected LogicalRendererEngine m_LogicalRenderer = new PagedLogicalRendererEngine();
}
