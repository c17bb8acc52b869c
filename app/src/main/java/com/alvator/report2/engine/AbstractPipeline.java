package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.graphics.font.AWTFontMeasurerFactory;
import com.alvator.graphics.font.IFontMeasurerFactory;
import com.alvator.report2.RenderException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the pipelines: the raw report goes through the logical renderer engine the subclass
 * chooses for the source, whose pages go to the page listener it builds for the result.
 * A feature is supported once the subclass has given it a default with initFeature.
 */
public abstract class AbstractPipeline implements Pipeline {

	public abstract LogicalRendererEngine getLogicalRendererEngine(Source source);

	public abstract PageListener getPageListener(Result result);

	/** The MIME type this pipeline writes; null where the result's type stands. */
	public MimeType getMimeType() {
		return null;
	}

	public void process(Source source, Result result) throws RenderException {
		if (source == null || source.getRawReport() == null) {
			throw new RenderException("No report to render");
		}
		PageListener listener = getPageListener(result);
		LogicalRendererEngine engine = getLogicalRendererEngine(source);
		engine.process(new LogicalRendererEngine.Request(this, source, result, listener));
	}

	protected void initFeature(String feature, String value) {
		m_Features.put(feature, value);
	}

	public boolean supportsFeature(String feature) {
		return m_Features.containsKey(feature);
	}

	public void setFeature(String feature, String value) {
		m_Features.put(feature, value);
	}

	public String getFeature(String feature) {
		return m_Features.get(feature);
	}

	public IFontMeasurerFactory getFontMeasurerFactory() {
		return new AWTFontMeasurerFactory();
	}

	public void dispose() {
	}

	protected final Map<String, String> m_Features = new HashMap<String, String>();
}
