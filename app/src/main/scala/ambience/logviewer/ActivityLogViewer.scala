/*
 * Serves the Activity Logs module from the LogAccess collection, with every route gated by
 * RouteHelper.withModUser for this module id. The handler then dispatches among the code loader,
 * the index page, a JavaScript launcher and two POST endpoints. Both POST handlers parse the JSON
 * body, turn it into a LogsModule request and query the collection. They reply with a capped
 * result list or a named download, or with "Invalid request" when no request can be built.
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

class ActivityLogViewer(projectConfig: ProjectConfig) extends Module {
  import LogsModule._

  val id = "activity-log-viewer"
  val name = "Activity Logs"
  val url = "activity-log-viewer/index.html"

  /**
   * Lazy, so the collection is looked up on first use rather than when the module is constructed.
   */
  lazy val activities = Database.getRichCollection("LogAccess")

  val route =
    RouteHelper.withModUser(id) { (user: User) =>
      authRoute(user)
    }

  def authRoute(user: User): Handler = GravitySystem.fromRoutes(List(
    codeLoader.route,
    GravityRoute.path("index.html") {
      indexHtml(user)
    },
    GravityRoute.pathOnly(GET, "elx-launcher.js") {
      // The launcher takes its user from this second withModUser lookup, not from the authRoute
      // parameter.
      RouteHelper.withModUser(id) { (user: User) =>
        buildLauncher(JSLogic)(user)
      }
    },

    GravityRoute.pathOnly(POST, "activity") {
      getActivity
    },
    GravityRoute.pathOnly(POST, "activity-download") {
      activityDownload
    }
  ))

  // Builds the index page for a user, passing the time zone as extra parameters
  lazy val indexHtml = {
    val loader = codeLoader
    val extras = timeZone
    RouteHelper.buildIndexHtml(loader, id, extras)
  }

  /**
   * buildLauncher fills the placeholders for the i18n bundle and parameters, and stripMargin
   * removes the leading bars.
   */
  val JSLogic = Template("""
                             |elx = {};
                             |elx.i18n = ${i18n:log-viewer};
                             |elx.parameters = ${elx-parameters};
                             |$(document).ready(function() { new ActivityLogViewer(); } );
                             |""".stripMargin)

  def getActivity: Handler = { (request: GravityRequest) => for {
    reqOpt <- jsonT(request)
    // A missing body and an unparseable body both end as None here and take the bad-request
    // branch.
    logRequestO = reqOpt flatMap logRequest

    resp <- logRequestO match {
      case Some(logRequest) =>
        handleError(for {
          // The listing is capped at Limit, and handleError wraps the query and response building.
          result <- get(activities, logRequest, limit = Some(Limit))

          response <- buildResultResponse(result)
        } yield response)

      case None => BadRequestResponseT("Invalid request")
    }
  } yield resp }

  def activityDownload: Handler = { (request: GravityRequest) => for {
    reqOpt <- jsonT(request)
    dlRequestO = reqOpt flatMap downloadRequest

    resp <- dlRequestO match {
      case Some(dlRequest) => for {
        // The download passes no limit and is not wrapped in handleError.
        result <- get(activities, dlRequest)

        response <- buildDownloadResponse("Activities", dlRequest)(result)
      } yield response

      case None => BadRequestResponseT("Invalid request")
    }
  } yield resp }
}
