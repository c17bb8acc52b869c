/*
 * Renders a summary report as an HTML table and reuses the Block report's aggregation pipelines
 * for paging and export, so both reports read the same aggregated documents. buildReport turns
 * those documents into row records. It writes the main title and column header first, then one or
 * more rows for each header, footer, all-header or all-footer record. All rows collect in a
 * VElemRowHolder tied to the page info, which produces the final table. Long-text aggregation adds
 * no stages here.
 */
package ambience.adhocreport.report.render.html.summary

import ambience.adhocreport.Model._
import ambience.adhocreport.report.agg.TempDataAggHelper.maxLimit
import ambience.adhocreport.report.agg.pagination.PageManager
import ambience.adhocreport.report.render.ReportRenderer.RenderContext
import ambience.adhocreport.report.render.html.block._
import ambience.adhocreport.report.render.html.rowrec.{RowRec, RowRecBuilder}
import ambience.adhocreport.report.render.html.{ReportBuilder, VElemRowHolder}
import ambience.adhocreport.report.stream.RowType.{AllFooter, AllHeader, Footer, Header}
import com.alvator.coredata.Data
import com.alvator.vdom.VNode
import com.alvator.vdom.mutable.VElement
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Aggregates.limit

object SummaryReport extends ReportBuilder {
  private type DocsType = List[Document]

  override def buildAgg(request: ReportRequest, pageInfo: PageManager.PageInfo, schema: Data.Schema) =
    BlockReport.buildAgg(request, pageInfo, schema)

  // --- --- preview limit agg
  def buildLimitAgg(request: ReportRequest) = request.preview match {
    // With PreviewAll no limit stage is added, so every aggregated document reaches the report.
    case PreviewAll => Nil
    // Preview500 is capped at maxLimit from TempDataAggHelper, not at a value of its own.
    case Preview500 => limit(maxLimit) :: Nil
    // Any other preview adds one stage limited to its value; a preview valued 100 yields a single
    // limit(100) stage.
    case v          => limit(v.value) :: Nil
  }

  /** --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---
	 * Summary report builds on top of Block report 
	 *  
	 * Aggregation pipeline in this case will be build-in with Block report.
	 * --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- */
  override def buildReport(docs: DocsType, renderCxt: RenderContext): VNode = {
    // Row records keep the order produced by RowRecBuilder, and the table rows follow that order.
    val rowRecs = new RowRecBuilder(docs, renderCxt).buildRowRecs()
    val colHeader = BlockLayout.buildColumnHeader(renderCxt)

    // The holder takes the page info so the rows it collects become the table for the current
    // page.
    val vElemHolder = new VElemRowHolder(renderCxt.pageInfo)
    // The title and column header go in before any record rows so they stay at the top of the
    // table.
    vElemHolder addRows buildMainTitle(renderCxt, colHeader)

    rowRecs foreach { rec =>
      val rows = buildRows(rec, renderCxt)
      vElemHolder addRows rows
    }
    vElemHolder.toTable
  }

  // --- --- --- --- --- Export - Specific Aggregation --- --- --- ---
  override def buildAggExport(request: ReportRequest, exportType: ExportType) =
    BlockReport.buildAggExport(request, exportType)

  /**
   * Nil adds no long-text stages to the pipeline.
   */
  override def buildAggLongText(request: ReportRequest, schema: Data.Schema) = Nil

  /** --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---
	 * Convert rec to VTRow based on RecType
	 * --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- */
  private def buildRows(rec: RowRec, renderCxt: RenderContext): List[VElement] = rec.rType match {
    case AllHeader | AllFooter => BlockLayout.toAllHeaderOrAllFooters(rec, renderCxt)
    case Header => BlockLayout.toHeader(rec) :: Nil
    case Footer => BlockLayout.toFooters(rec)
    // Records of any other type, such as plain data rows, produce nothing, so the summary holds
    // only group and report aggregates.
    case _                     => Nil
  }

  /** --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---
	 * Main Title  | Summary Column header
	 * --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- --- */
  private def buildMainTitle(renderCxt: RenderContext, columnHeader: VElement) =
    // Passing totalColumns lets the title span the full width of the table.
    BlockLayout.buildTitle(renderCxt.tableProperties.title, Some(renderCxt.totalColumns)) :: //Main Title
      columnHeader :: Nil //column header
}
