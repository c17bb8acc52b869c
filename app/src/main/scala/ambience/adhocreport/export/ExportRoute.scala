/*
 * Exposes the POST routes "xlsx" and "pdf" for a given user. Each decodes the JSON body into an
 * ExportRequest and hands it to the matching exporter, answering a decode failure with a
 * bad-request response.
 */
package ambience.adhocreport.`export`

import ambience.adhocreport.Model.ExportRequest
import ambience.gravity.GravityHelper._
import ambience.module.UserDB.User
import com.alvator.arch.LogMessage.Error
import com.alvator.gravity.Gravity.{BadRequestResponseT, Handler}
import com.alvator.gravity.{GravityRoute, GravitySystem}
import com.alvator.gravity.Gravity._
import io.circe.Json
import monix.eval.Task

object ExportRoute {
  /**
   * Wraps the message as an Error in a Left inside a Task, the failure shape renderSingleReport
   * returns.
   */
  def LeftErrT(errMsg: String) = Task(Left(Error(errMsg)))

  def route(user: User): Handler = GravitySystem.fromRoutes(routes(user))

  def routes(user: User): List[GravityRoute] = List(
    GravityRoute.path(POST, "xlsx", handleXLSXExport(user)),
    GravityRoute.path(POST, "pdf", handlePDFExport(user)))

  def handleXLSXExport(user: User): Handler = withJsonBody { (bodyObj: Json) ⇒
    _ ⇒
      bodyObj.as[ExportRequest] match {
        case Left(err) ⇒ BadRequestResponseT(err.getMessage)
        case Right(xlsxRequest) ⇒
          ExportXlsx(user, xlsxRequest)
      }
  }

  def handlePDFExport(user: User): Handler = withJsonBody { (bodyObj: Json) ⇒
    _ ⇒
      bodyObj.as[ExportRequest] match {
        case Left(err) ⇒ BadRequestResponseT(err.getMessage)
        case Right(xlsxRequest) ⇒
          ExportPdf(user, xlsxRequest)
      }
  }

}
