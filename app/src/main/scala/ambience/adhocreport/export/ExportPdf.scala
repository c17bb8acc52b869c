/*
 * Builds a PDF download for an export request by looking up the schema, rendering the report to a
 * virtual DOM node, turning that node into PDF bytes and wrapping them in a response with
 * file-name headers. Each step yields an Either inside a Task, chained through EitherT so the
 * first Left stops the chain and becomes a bad-request response.
 */
package ambience.adhocreport.`export`

import ambience.adhocreport.Model.ExportRequest
import ambience.adhocreport.`export`.ExportRoute.LeftErrT
import ambience.adhocreport.`export`.Util._
import ambience.adhocreport.`export`.pdf.PdfBuilder
import ambience.adhocreport.report.db.AdhocReportDB
import ambience.adhocreport.report.render.ReportRenderer
import ambience.module.UserDB.User
import cats.data.EitherT
import com.alvator.arch.{DataBytes, LogMessage, MimeTypes}
import com.alvator.coredata.Data.Schema
import com.alvator.gravity._
import com.alvator.vdom.VNode
import monix.eval.Task

object ExportPdf {

  lazy val pdfContentType = Gravity.Header.ContentType(MimeTypes.PDF.value)

  def apply(
    user: User,
    expRequest: ExportRequest): Task[GravityResponse] = {

    val renderNodeResult = for {
      schema ← EitherT(getSchema(user, expRequest))
      reportVNode ← EitherT(renderSingleReport(user, schema, expRequest))
      // Wrapped as an always-Right Task so the PDF step fits the EitherT chain; the bytes are
      // built only when the task runs.
      pdf ← EitherT(Task(Right(PdfBuilder(reportVNode, expRequest))))
    } yield pdf

    renderNodeResult.value map {
      case Left(err) ⇒ Gravity.BadRequestResponse(err.msg)
      case Right(pdfbytes) =>
        val headers = Util.headers(s"${getFileName(expRequest)}.pdf", MimeTypes.PDF)
        val bytes = DataBytes(pdfbytes)
        // status is left at its default
        GravityResponse(headers = headers, body = bytes)
    }
  }

  def renderSingleReport(
    user: User,
    schema: Schema,
    request: ExportRequest): Task[Either[LogMessage, VNode]] = {
    val reportBuilder = ReportRenderer.getReportBuilder(request.reportRequest.layoutType)

    reportBuilder match {
      // A layout type with no builder yields a Left, which apply turns into a bad-request
      // response.
      case None ⇒ LeftErrT("Unable to get report builder")
      case Some(builder) ⇒
        val agg = builder.buildAggExport(request.reportRequest, request.reportRequest.exportType)
        val docsT = AdhocReportDB.fetchReportData(request.cltnName, agg, user).toListL

        docsT.map(docs ⇒ Right(builder.buildReport(docs, buildRenderContext(schema, request))))
    }
  }
}
