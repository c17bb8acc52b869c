package com.alvator.report2.engine;

/**
 * CSVPipeline<br>
 *
 * This is the factory for all the tools to convert a raw report into a csv output.
 */

public class CSVPipeline extends AbstractPipeline {

    /**
     * Same value as CSVPageListener.TOLERANCE, which does the row grouping.
     */
    public static final int TOLERANCE = 20;

    /**
     * Creates a CSV pipeline
     */
    public CSVPipeline() {
	super();
	initFeature("DefaultFileExtension", ".csv");
	// One engine is created per pipeline and returned for every source.
	m_LogicalRendererEngine = new StreamedLogicalRendererEngine();
    }
    /**
     * Method getLogicalRendererEngine
     *
     * @return LogicalRendererEngine
     */
    public LogicalRendererEngine getLogicalRendererEngine(Source source) {
	return m_LogicalRendererEngine;
    }
    /**
     * Method getPageListener
     *
     * @return PageListener
     */
    public PageListener getPageListener(Result result) {
	// A new listener for each result, since it holds that result's writer and settings.
	return new CSVPageListener(result);
    }

    /**
     * Disposes this object and all resources it holds
     */
    public void dispose() {
	// Cleared before super.dispose(), so the engine can be released even if super.dispose()
	// throws.
	m_LogicalRendererEngine = null;
	super.dispose();
    }

    protected LogicalRendererEngine m_LogicalRendererEngine;

}
