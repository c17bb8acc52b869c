/*
 * Defines the contract for engines that turn a raw report into a logical report, together with a
 * Request that carries everything one run needs. The Request holds the pipeline, source, result
 * and page listener. It also exposes the raw report, data sources and output mime type by
 * delegating to the source and result.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.data2.DataSourceManager;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.LogicalReport;
import com.alvator.report2.raw.model.RawReport;

/**
 * This is the entry point for all Rendering engines. It is passed a Request
 * object which gives access to the RawReport and will return a LogicalReport.
 */
public interface LogicalRendererEngine {

  public LogicalReport process(Request request) throws RenderException;

  public static class Request {

    private Pipeline m_Pipeline;
    private Source m_Source;
    private Result m_Result;
    private PageListener m_PageListener;

    public Request(Pipeline pipeline, Source source, Result result,
                   PageListener pageListener) {
      m_Pipeline = pipeline;
      m_Source = source;
      m_Result = result;
      m_PageListener = pageListener;
    }

    public Pipeline getPipeline() {
      return m_Pipeline;
    }

    /**
     * This is fetched from the source on every call rather than stored in the request.
     */
    public RawReport getRawReport() {
      return m_Source.getRawReport();
    }

    public DataSourceManager getDataSourceManager() {
      return m_Source.getDataSourceManager();
    }

    public PageListener getPageListener() {
      return m_PageListener;
    }

    /**
     * The mime type comes from the result, meaning the output target, and not from the pipeline.
     */
    public MimeType getMimeType() {
      return m_Result.getMimeType();
    }

    public Source getSource() {
      return m_Source;
    }

    public Result getResult() {
      return m_Result;
    }

  }

}
