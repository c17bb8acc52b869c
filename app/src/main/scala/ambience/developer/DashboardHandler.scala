/*
 * Builds two Gravity handlers for dashboards. One returns the list from
 * ExportDashboard.getDashboards as JSON. The other exports the dashboard named by the first path
 * segment and turns the Either from ExportDashboard.run into a zip download or a bad-request
 * response.
 */
package ambience
package developer

//======================================================================================================================
import java.io.File

import gravity.GravityHelper._
import module.UserDB.User

import com.alvator.arch.{DataBytes, LoggingHelper2}
import com.alvator.gravity._

import io.circe.syntax._
//======================================================================================================================

object DashboardHandler extends LoggingHelper2 {

  //--------------------------------------------------------------------------------------------------------------------
  def infoDashboards(user: User): Gravity.Handler =
    // The request argument is ignored, and the dashboard list is encoded with circe before being
    // wrapped as a JSON response.
    _ => ExportDashboard.getDashboards() map (_.asJson) map GravityResponse.json

  //--------------------------------------------------------------------------------------------------------------------
  def exportDashboard(user: User): Gravity.Handler =
    seg1 { dashboardId =>
           _ => log.info(s"Exporting Dashboard ${dashboardId.value}")
                val ed = new ExportDashboard(dashboardId.value)

                ed.run() map {
                             // A Right holds the produced file, which is sent as an
                             // application/zip attachment with no filename given.
                             case Right(f: File) =>
                               val ct = Gravity.Header.ContentType("application/zip")
                               val cdt = GravityResponse.ContentDisposition.attachment(None)
                               val headers = Gravity.Headers(ct, cdt)

                               val bytes = DataBytes(f)
                               GravityResponse(headers = headers, body = bytes)

                             // A Left is logged as a warning followed by the message itself, and
                             // its msg text becomes the response body.
                             case Left(msg) =>
                               log.warn(s"Exporting Dashboard failed")
                               log(msg)
                               Gravity.BadRequestResponse(msg.msg)
                           }
         }
}
