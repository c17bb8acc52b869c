/*
 * Serves the event log viewer: a per-user route tree delivers the index page, a launcher script
 * filled from a template, and two POST endpoints. Both endpoints parse a JSON body into a request
 * and query the LogEvents collection; one returns a limited result, the other a download.
 */
package ambience
package logviewer

import gravity._
import module._
import LogsModule.{codeLoader ⇒ _, _}

import com.alvator.arch.param.Template
import com.alvator.gravity.GravitySystem
import com.alvator.gravity.Gravity.{Handler, GET, POST, BadRequestResponseT}
import com.alvator.gravity.GravityRoute.{path, pathOnly}

class EventsLogViewer(projectConfig: ProjectConfig) extends Module {
  val id = "events-log-viewer"
  val name = "Event Logs"
  val url = s"$id/index.html"

  /**
   * Lazy, so the collection is only looked up on first use.
   */
  lazy val events = LogsModule.Database.getRichCollection("LogEvents")

  val JSLogic = Template("""
                               |elx = {};
                               |elx.i18n = ${i18n:log-viewer};
                               |elx.parameters = ${elx-parameters};
                               |$(document).ready(function() { new EventLogViewer(); } );
                               |""".stripMargin)

  val route = RouteHelper.withModUser(id) { user ⇒ authRoute(user) }

  /**
   * Loader and time zone are captured once; the resulting function renders the page for each user.
   */
  lazy val indexHtml = {
    val loader = LogsModule.codeLoader
    val extras = timeZone
    (user: UserDB.User) ⇒ RouteHelper.buildIndexHtml(loader, id, extras, user)
  }

  def authRoute(user: UserDB.User): Handler =
    GravitySystem.fromRoutes(List(
      LogsModule.codeLoader.route,
      path("index.html", indexHtml(user)),
      pathOnly(GET, "elx-launcher.js",
               RouteHelper.withModUser(id) { user ⇒ buildLauncher(JSLogic)(user) }),
      pathOnly(POST, "events", getEvents),
      pathOnly(POST, "events-download", eventsDownload)
    ))

  def getEvents: Handler = request ⇒
    // A non-JSON body and a body that logRequest rejects both become None and get a bad request
    // reply.
    GravityHelper.jsonT(request).map(_.flatMap(logRequest)).flatMap {
      case Some(logRequest) ⇒
        // Only this endpoint caps results with Limit and routes failures through handleError.
        handleError(get(events, logRequest, Some(Limit)).flatMap(buildResultResponse))
      case None ⇒
        BadRequestResponseT("Invalid request")
    }

  def eventsDownload: Handler = request ⇒
    GravityHelper.jsonT(request).map(_.flatMap(downloadRequest)).flatMap {
      case Some(dlRequest) ⇒
        // No limit is passed, so every match goes into the download named "Events".
        get(events, dlRequest).flatMap(buildDownloadResponse("Events", dlRequest))
      case None ⇒
        BadRequestResponseT("Invalid request")
    }
}
