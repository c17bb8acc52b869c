/*
 * Assembles the component container for a streamed render from an engine request. It registers the
 * report, listener, data sources, MIME-specific render details, result and font measurer factory,
 * and registers the data cache and script engine by class. initSpecialized binds
 * StreamedRenderContext as the LogicalRenderContext. dispose disposes the stack from
 * RenderStack.current(), then the base container.
 */
package com.alvator.report2.logical;

import com.alvator.arch.MimeType;
import com.alvator.data2.DataSourceManager;
import com.alvator.graphics.font.IFontMeasurerFactory;
import com.alvator.js.JavaScriptEngine;
import com.alvator.report2.RenderContainer;
import com.alvator.report2.data.DataCacheManager;
import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.engine.LogicalRendererEngine;
import com.alvator.report2.engine.PageListener;
import com.alvator.report2.engine.Result;
import com.alvator.report2.raw.model.RawReport;
import com.alvator.report2.raw.model.RenderDetails;

public class StreamedRenderContainer
	extends RenderContainer
{
	public StreamedRenderContainer(LogicalRendererEngine.Request request)
	{
		super(request.getMimeType());

		m_Container.register(RawReport.class, request.getRawReport());
		m_Container.register(PageListener.class, request.getPageListener());
		m_Container.register(DataSourceManager.class, request.getDataSourceManager());
		MimeType mimeType = request.getMimeType();
		RenderDetails renderDetails = request.getRawReport().getRenderDetails(mimeType.value());
		// Without details for this MIME type, an empty RenderDetails carrying the type is
		// registered instead.
		if (renderDetails == null)
		{
			renderDetails = new RenderDetails();
			renderDetails.setMimeType(mimeType.value());
		}
		m_Container.register(RenderDetails.class, renderDetails);
		m_Container.register(Result.class, request.getResult());
		IFontMeasurerFactory fmf = request.getPipeline().getFontMeasurerFactory();
		m_Container.register(IFontMeasurerFactory.class, fmf);
		m_Container.register(IDataCacheManager.class, DataCacheManager.class);
		m_Container.register(JavaScriptEngine.class, JavaScriptEngine.class);

		// Has to come before the RenderStack is created, since get(LogicalRenderContext.class)
		// depends on its registration; an override runs before subclass field initialisers.
		initSpecialized();

		RawReport rawReport = request.getRawReport();
		// Not stored; dispose finds the stack again through RenderStack.current().
		RenderStack rs = new RenderStack(rawReport, get(LogicalRenderContext.class));
	}

	public void push()
	{
	}

	public void pop()
	{
	}

	@Override
	public void dispose()
	{
		RenderStack rs = RenderStack.current();
		rs.dispose();

		super.dispose();
	}

	protected void initSpecialized()
	{
		m_Container.register(LogicalRenderer.class, LogicalRenderer.class);
		m_Container.register(LogicalRenderContext.class, StreamedRenderContext.class);
	}
}
