/*
 * Serves the Audit Logs module from the LogAudit collection, with every route gated by
 * RouteHelper.withModUser for this module id. It dispatches among the code loader, the index page,
 * a JavaScript launcher and two POST endpoints. Each endpoint parses the JSON body into a
 * LogsModule request. On success it answers with a Limit-capped result list or an "Audit"
 * download, and it returns "Invalid request" when no request can be built.
 */
package ambience
package logviewer

import module._
import gravity.GravityHelper._
import com.alvator.gravity.Gravity._, UserDB.User

import com.alvator.arch.param.Template
import com.alvator.gravity._
import com.alvator.ext.joda._

import scalaz._, Scalaz._

class AuditLogViewer(projectConfig: ProjectConfig) extends Module {
  import LogsModule._

  val id = "audit-log-viewer"
  val name = "Audit Logs"
  val url = "audit-log-viewer/index.html"

  /**
   * A strict val, so the collection is looked up when the module is constructed.
   */
  val audit = Database.getRichCollection("LogAudit")

  val route = RouteHelper.withModUser(id) { (user: User) =>
    authRoute(user)
  }

  def authRoute(user: User): Handler = GravitySystem.fromRoutes (List(
    codeLoader.route,
    GravityRoute.path("index.html") {
      indexHtml(user)
    },
    GravityRoute.pathOnly(GET, "elx-launcher.js") {
      // This nested withModUser supplies the user given to buildLauncher, separately from the
      // outer authRoute user.
      RouteHelper.withModUser(id) {
        (user: User) => buildLauncher(JSLogic)(user)
      }
    },

    GravityRoute.pathOnly(POST, "audit") {
      getAudit
    },
    GravityRoute.pathOnly(POST, "audit-download") {
      auditDownload
    }
  ))

  /**
   * The ready handler constructs the client-side AuditLogViewer once the page has loaded.
   */
  val JSLogic = Template("""
                               |elx = {};
                               |elx.i18n = ${i18n:log-viewer};
                               |elx.parameters = ${elx-parameters};
                               |$(document).ready(function() { new AuditLogViewer(); } );
                               |""".stripMargin)

  // Builds the index page for a user, passing the time zone as extra parameters
  lazy val indexHtml = {
    val loader = codeLoader
    val extras = timeZone
    RouteHelper.buildIndexHtml(loader, id, extras)
  }

  def getAudit: Handler = { (request: GravityRequest) => for {
      reqOpt <- jsonT(request)
      // Option flatMap keeps None when either the JSON or the request conversion fails.
      logRequestO = reqOpt flatMap logRequest

      resp <- logRequestO match {
        case Some(logRequest) =>
          handleError(for {
            // Passing Some(Limit) caps the listing, unlike auditDownload, which fetches without a
            // limit.
            result <- get(audit, logRequest, limit = Some(Limit))

            response <- buildResultResponse(result)
          } yield response)

        case None => BadRequestResponseT("Invalid request")
      }
    } yield resp }

  def auditDownload: Handler = { (request: GravityRequest) => for {
      reqOpt <- jsonT(request)
      dlRequestO = reqOpt flatMap downloadRequest

      resp <- dlRequestO match {
        case Some(dlRequest) => for {
          // This branch skips handleError, so the download response comes straight from get and
          // buildDownloadResponse.
          result <- get(audit, dlRequest)

          response <- buildDownloadResponse("Audit", dlRequest)(result)
        } yield response

        case None => BadRequestResponseT("Invalid request")
      }
    } yield resp }
}
