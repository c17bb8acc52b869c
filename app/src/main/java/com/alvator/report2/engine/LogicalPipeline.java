/*
 * Picks, for each report, a paged or a streamed logical renderer and reports the matching file
 * extension. getLogicalRendererEngine reads the report's render details and records the choice in
 * the "Paged" feature. getFeature then turns the dynamic extension into a concrete one from that
 * feature. For that reason the extension means the most recently chosen mode and should be read
 * after the engine is picked.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.report2.raw.model.RenderDetails;

public class LogicalPipeline extends AbstractPipeline {

  /**
   * Mime type. XML or RML Logical.
   */
  public static final MimeType XML_MIME_TYPE = MimeTypes.XML();
  public static final MimeType RML_LOGICAL_MIME_TYPE = MimeTypes.RML_LOGICAL();

  /**
   * Both engines are built once in the constructor and reused for every report.
   */
  private LogicalRendererEngine m_StreamedLogicalRenderer;
  private LogicalRendererEngine m_PagedLogicalRenderer;

  /**
   * Constructor..
   */
  public LogicalPipeline() {
    initFeature("Paged", "Yes");
    initFeature("DefaultFileExtension", "<dynamic>");

    // the engine used is chosen per report (see getLogicalRendererEngine()).
    m_StreamedLogicalRenderer = new StreamedLogicalRendererEngine();
    m_PagedLogicalRenderer = new PagedLogicalRendererEngine();

  }

  /**
   * getLogicalRendererEngine
   *
   * @return LogicalRendererEngine
   */
  public LogicalRendererEngine getLogicalRendererEngine(Source source) {
    // Paged is the default when the report gives no render details for either mime type.
    boolean paged = true;
    // Details for the logical RML mime type take precedence, and the plain XML details are used
    // only when those are absent.
    RenderDetails nestedRenderDetails = source.getRawReport().getRenderDetails(RML_LOGICAL_MIME_TYPE.value());
    if (nestedRenderDetails == null) {
      nestedRenderDetails = source.getRawReport().getRenderDetails(XML_MIME_TYPE.value());
    }

    if (nestedRenderDetails != null) {
      paged = nestedRenderDetails.isSet("Paged");
    }

    // This overwrites the pipeline-wide feature, so the last report handled decides what
    // getFeature reports.
    setFeature("Paged", paged ? "Yes" : "No");

    if (paged) {
      return m_PagedLogicalRenderer;
    }
    else {
      return m_StreamedLogicalRenderer;
    }
  }

  /**
   * getPageListener
   *
   * @param result Result
   * @return PageListener
   */
  public PageListener getPageListener(Result result) {
    return new LogicalPageListener(result);
  }

  public String getFeature(String key) {
    String value = super.getFeature(key);
    if (!key.equals("DefaultFileExtension")) {
      return value;
    }
    // An extension that is set explicitly is returned unchanged, and only the placeholder is
    // resolved.
    if (!value.equals("<dynamic>")) {
      return value;
    }
    // For example, with Paged set to "No", the placeholder "<dynamic>" resolves to
    // ".streamed.rml".
    if (super.getFeature("Paged").equals("Yes")) {
      return ".paged.rml";
    }
    else {
      return ".streamed.rml";
    }
  }

  public void dispose() {
    this.m_StreamedLogicalRenderer = null;
    this.m_PagedLogicalRenderer = null;
    super.dispose();
  }

}
