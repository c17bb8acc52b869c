/*
 * Sets up the ODS pipeline: a default file extension of .ods, a logical renderer chosen from the
 * report's ODS render details, and an OdfPageListener for the output.
 */
package com.alvator.report2.physical.odf

import com.alvator.arch.MimeTypes
import com.alvator.report2.engine._

class OdfPipeline 
  extends AbstractPipeline {

  initFeature("DefaultFileExtension", ".ods")

  lazy val streamedLogicalRenderer =
    new StreamedLogicalRendererEngine
  lazy val sectionedLogicalRenderer =
    new SectionedLogicalRendererEngine
  lazy val pagedLogicalRenderer =
    new PagedLogicalRendererEngine
  lazy val treeLogicalRenderer =
    new TreeLogicalRendererEngine

  override def getLogicalRendererEngine(in: Source): LogicalRendererEngine = {
    val optrd = Option(
      in.getRawReport.getRenderDetails(MimeTypes.ODS.value)
    )
    // Paged is checked first, and it is the default when the report has no ODS details; otherwise
    // Sectioned, then Tree, else streamed. For example, details with both Sectioned and Tree set
    // pick sectioned.
    if (optrd.map(rd => rd.isSet("Paged")).getOrElse(true)) {
      pagedLogicalRenderer
    } else if (
      optrd.map(rd => rd.isSet("Sectioned")).getOrElse(false)
    ) {
      sectionedLogicalRenderer
    } else if (
      optrd.map(rd => rd.isSet("Tree")).getOrElse(false)
    ) {
      treeLogicalRenderer
    } else {
      streamedLogicalRenderer
    }
  }

  override def getPageListener(
    out: Result    
  ): PageListener = new OdfPageListener(out)
}
