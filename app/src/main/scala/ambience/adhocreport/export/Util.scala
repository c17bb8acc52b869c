/*
 * Helpers shared by report exporters that fetch the dataset schema for an export request, build
 * the render context, and derive the download filename and response headers. getSchema runs first,
 * since buildRenderContext needs the Schema it returns. getFileName gives a name that headers can
 * place in the attachment disposition.
 */
package ambience.adhocreport.`export`

import ambience.adhocreport.Model.ExportRequest
import ambience.adhocreport.{ReportDisplay, SchemaRoute}
import ambience.adhocreport.report.agg.pagination.PageManager.PageInfoShowAll
import ambience.adhocreport.report.render.ReportRenderer
import ambience.adhocreport.report.render.ReportRenderer.RenderContext
import ambience.module.UserDB.User
import com.alvator.arch.{LogMessage, MimeType}
import com.alvator.coredata.Data.Schema
import com.alvator.coredata.Format
import com.alvator.gravity.Gravity.Headers
import com.alvator.gravity.Gravity.Header.ContentType
import com.alvator.gravity.GravityResponse.ContentDisposition
import monix.eval.Task

object Util {

  def headers(filename: String, mimeType: MimeType): Headers = Headers(
    ContentDisposition.attachment(filename),
    ContentType(mimeType.value)
  )

  /**
   * A missing schema becomes a Left error message rather than a failed Task, so callers branch on
   * the Either.
   */
  def getSchema(user: User, expRequest: ExportRequest): Task[LogMessage Either Schema] =
    SchemaRoute.getSchema(user, expRequest.reportRequest.datasetName).map {
      case Some(schema) => Right(schema)
      case None         => Left(LogMessage.Error("Unable to get schema"))
    }

  def buildRenderContext(schema: Schema, request: ExportRequest): RenderContext = {
    val req = request.reportRequest
    // pageInfo is PageInfoShowAll, so the export covers every row instead of one page, and
    // longContents starts empty.
    ReportRenderer.RenderContext(
      adhocFields     = req.adhocFields,
      groups          = req.groups,
      fields          = req.fields,
      schema          = schema,
      display         = ReportDisplay.fromString(request.reportRequest.display),
      preview         = req.preview,
      tableProperties = req.tableProperties,
      timeZone        = req.timeZone,
      formatCxt     = Format.Context(request.calendar),
      pageInfo      = PageInfoShowAll,
      drillDownPath = request.reportRequest.drillDownPath,
      derivatives   = req.derivatives,
      longContents  = Nil
    )
  }

  def getFileName(expRequest: ExportRequest): String =
    // The table title wins when it is non-empty; for example, title "" and reportTitle "Sales"
    // give "Sales".
    if (expRequest.reportRequest.tableProperties.title.nonEmpty) {
      expRequest.reportRequest.tableProperties.title
    } else expRequest.reportRequest.reportTitle
}
