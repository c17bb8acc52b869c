/*
 * Serves the pivot-chart HTTP endpoints for one user: an HTML view and XLSX and PDF exports. Each
 * handler decodes the JSON body into Request, reads the Accept-Language header and passes both,
 * with the user, to PivotChart as a Context. The rendered result is then wrapped in a response
 * inside the same Task. A body that fails to decode is logged and answered with a bad request, and
 * nothing is rendered.
 */
package ambience.dashboard.view.pivot

import ambience.gravity.GravityHelper
import ambience.module.UserDB.User
import com.alvator.arch.{DataBytes, LoggingHelper2}
import com.alvator.gravity.Gravity.{Header, Headers}
import com.alvator.gravity._
import com.alvator.webserver.I18N
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

import Gravity._
import io.circe.generic.auto._

object PivotRoute extends LoggingHelper2 {

  /**
   * Decoded from the request body by circe's derived decoder; a body that does not fit this shape
   * gives Left.
   */
  final case class Request( view           : Json
                          , filters        : List[Json]
                          , binningControls: List[String]
                          , baseI18N       : String
                          , customI18N     : String
                          )

  /**
   * Export responses send one of these types together with an attachment Content-Disposition.
   */
  val xlsxContentType: Header = Header.ContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
  val pdfContentType : Header = Header.ContentType("application/pdf")

  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  /**
   * Every route below closes over the same user, so one handler serves only that user.
   */
  def run                                (user: User)          : Handler = GravitySystem fromRoutes routes(user)
  def routes                             (user: User)          : List[GravityRoute] = List( GravityRoute.path(POST, "pivot"            ) { postPivot           (user) }
                                                                                          , GravityRoute.path(POST, "pivot-export-xlsx") { postPivotExportXlsx(user) }
                                                                                          , GravityRoute.path(POST, "pivot-export-pdf" ) { postPivotExportPdf (user) }
                                                                                          )

  /**
   * The HTML response is built in a Task after renderHtml completes, so a render failure fails the
   * whole Task.
   */
  def postPivot                          (user: User)          : Handler = GravityHelper.withJsonBody { json => implicit request =>
    import I18N.getAcceptLanguage

    // The language goes into the Context rather than being used here.
    val language = getAcceptLanguage

    json.as[Request] match {
      case Right(req) =>
        val cxt = PivotChart.Context(user, language, req)
        for {
          html     <- PivotChart.renderHtml(cxt)
          response <- Task { GravityResponse html html }
        } yield response
      // The error log carries the full JSON body, and no rendering happens.
      case Left (err) =>
        log.error(s"postPivot cannot decode $json: $err")
        BadRequestResponseT
    }
  }

  /**
   * Follows the same decode path as postPivot; only the renderer and the response headers differ.
   */
  def postPivotExportXlsx(user: User)          : Handler = GravityHelper.withJsonBody { json => implicit request =>
    import I18N.getAcceptLanguage

    val language = getAcceptLanguage

    json.as[Request] match {
      case Right(req) =>
        for {
          rendered                          <- PivotChart.renderXlsx(PivotChart.Context(user, language, req))
          response                          <- Task {
                                                 // The download name comes from the renderer's
                                                 // result, not from the request.
                                                 val headers = Headers(xlsxContentType, contentDisposition(rendered.filename))
                                                 val bytes   = DataBytes(rendered.bytes)
                                                 GravityResponse(headers = headers, body = bytes)
                                               }
        } yield response
      case Left (err) =>
        log.error(s"postPivotExportXlsx cannot decode $json: $err")
        BadRequestResponseT
    }
  }

  def postPivotExportPdf (user: User)          : Handler = GravityHelper.withJsonBody { json => implicit request =>
    import I18N.getAcceptLanguage

    val language = getAcceptLanguage

    json.as[Request] match {
      case Right(req) =>
        for {
          rendered                         <- PivotChart.renderPdf(PivotChart.Context(user, language, req))
          response                         <- Task {
                                                // Mirrors the XLSX export, but with the PDF content
                                                // type.
                                                val headers = Headers(pdfContentType, contentDisposition(rendered.filename))
                                                val bytes   = DataBytes(rendered.bytes)
                                                GravityResponse(headers = headers, body = bytes)
                                              }
        } yield response
      case Left (err) =>
        log.error(s"postPivotExportPdf cannot decode $json: $err")
        BadRequestResponseT
    }
  }

  /**
   * Shared by both exports so the browser treats the body as a file named filename.
   */
  def contentDisposition(filename: String): Header =
    GravityResponse.ContentDisposition.attachment(filename)

}
