package com.alvator.report2.engine;

import com.alvator.glint.GraphicsCodes;
import com.alvator.report2.physical.glint.GlintFactory;

/**
 * A SVGPipeline class provides a pipeline engine which 
 * converts the report to SVG.
 */
public class SVGPipeline extends AbstractPipeline implements GraphicsCodes {
	/**
	 * One shared factory serves every instance.
	 */
	public static final GlintFactory FACTORY = new GlintFactory();
	
	// Build a pipeline which produces SVG
	public SVGPipeline() {
		// The output is a zip of SVG files, hence the double extension.
		initFeature("DefaultFileExtension", ".svg.zip");
		m_LogicalRenderer = new PagedLogicalRendererEngine();
	}
	// Provide the appropriate logical renderer engine 
	@Override
	public LogicalRendererEngine getLogicalRendererEngine(Source source) {
		return m_LogicalRenderer;
	}
	// Provide the appropriate page listener 
	@Override
	public PageListener getPageListener(Result result) {
		return new SVGPageListener(result);
	}

	// Cached logical renderer
	private LogicalRendererEngine m_LogicalRenderer;
}
