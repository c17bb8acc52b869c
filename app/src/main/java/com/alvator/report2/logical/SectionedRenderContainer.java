/*
 * Builds the component container for a sectioned render from an engine request. It registers the
 * report, listener, data sources, render details for the request's MIME type, result and font
 * measurer factory, and registers the data cache and script engine as classes. initSpecialized
 * then binds the renderer and SectionedRenderContext. dispose disposes whatever
 * RenderStack.current() returns before the base container.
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

public class SectionedRenderContainer
	extends RenderContainer
{
	public SectionedRenderContainer(LogicalRendererEngine.Request request)
	{
		super(request.getMimeType());

		m_Container.register(RawReport.class, request.getRawReport());
		m_Container.register(PageListener.class, request.getPageListener());
		m_Container.register(DataSourceManager.class, request.getDataSourceManager());
		MimeType mimeType = request.getMimeType();
		RenderDetails renderDetails = request.getRawReport().getRenderDetails(mimeType.value());
		// A report with no details for this MIME type gets a new RenderDetails tagged with it, so
		// RenderDetails is registered in every case.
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

		// Must run before the RenderStack below is built, because it registers the
		// LogicalRenderContext that get resolves; an override runs before subclass fields are
		// initialised.
		initSpecialized();

		RawReport rawReport = request.getRawReport();
		// The stack is kept in no field; dispose reaches it only through RenderStack.current().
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
		m_Container.register(LogicalRenderContext.class, SectionedRenderContext.class);
	}
}
