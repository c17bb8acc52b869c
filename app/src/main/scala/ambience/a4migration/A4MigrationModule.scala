/*
 * Serves an admin web module under the id "a4-migration": an index page, a client launcher script
 * built from a template, and several JSON endpoints, each route getting the current user. An
 * uploaded XML file is parsed, passed through EnsureV3, stored with TempStore, and the stored
 * results are returned as JSON. A later confirm request sends a text body to Migrator.run. Other
 * endpoints read JDBC settings through DSLoader, list the connection pool names, and apply a
 * JSON-decoded JDBCUpdate through UpdateJDBC.
 */
package ambience
package a4migration

import scala.concurrent.duration._

import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity.{FileUploadItem, Handler}
import com.alvator.gravity._
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import _root_.io.circe.Json
import _root_.io.circe.generic.auto._
import _root_.io.circe.syntax._
import monix.eval.Task

import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper
import ambience.module.ModuleCategory.{Admin, Supplier}
import ambience.module.RouteHelper._
import ambience.module.{Module, ModuleCategory, ProjectConfig, UserDB}

class A4MigrationModule(projectConfig: ProjectConfig) extends Module with Supplier with LoggingHelper2 {

  Elixir.registerInstance(this)

  val id                             = "a4-migration"
  val name                           = "A4 Migration"
  val url                            = s"$id/index.html"
  val moduleCategory: ModuleCategory = Admin
  val OneMB                          = 1024*1024
  /**
   * 50 * 1,048,576 = 52,428,800 bytes; postUpload rejects only files longer than this, so a file
   * of exactly this length is accepted.
   */
  val MaxSize: Int                   = 50 * OneMB

  /**
   * Passed to ElxFrameJs for the elx-launcher.js route; the script starts JSLauncher once the
   * document is ready.
   */
  val JSLogic = Template(
    """
     |elx = {};
     |elx.i18n = ${i18n:ui,a4-migration};
     |elx.parameters = ${elx-parameters};
     |$(document).ready(function() { new JSLauncher(); } );
     |""".stripMargin)

  /**
   * index.html takes the user directly, while each other endpoint except codeLoader.route is
   * wrapped in withModUser with this module's id.
   */
  def authRoute(user: UserDB.User): Handler = GravitySystem.fromRoutes(List(
    GravityRoute.path("index.html", indexHtml(user)),
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js")(withModUser(id, ElxFrameJs(codeLoader, JSLogic, _))),
    GravityRoute.path(Gravity.POST, "upload")(withModUser(id, postUpload)),
    GravityRoute.path(Gravity.POST, "confirm")(withModUser(id, postConfirm)),
    GravityRoute.path(Gravity.GET, "jdbc")(withModUser(id, getJDBC)),
    GravityRoute.path(Gravity.GET, "jdbc-pools")(withModUser(id, getJDBCPools)),
    GravityRoute.path(Gravity.POST, "jdbc-update")(withModUser(id, postUpdate)),
    codeLoader.route
  ))

  /**
   * Lazy, so projectConfig.WebRootDir is read only when codeLoader is first used; WebScript
   * resolves to js/elx-a4-migration-client-fastopt.js.
   */
  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript  = s"js/elx-$id-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }

  lazy val codeLoader = DynamicCodeLoader(codeLoaderOptions)

  lazy val indexHtml = buildIndexHtml(codeLoader, id)

  val route = withUser(authRoute)

  def postUpload(user: UserDB.User): Handler = { req =>
    req.formItems.get("file") match {
      // Only a form item named "file" that is a FileUploadItem gets here; anything else reaches
      // the last case, which logs it and answers BadRequest.
      case Some(file: FileUploadItem) =>
        if (file.length > MaxSize)
          Gravity.BadRequestResponseT(s"Uploaded file was too big")
        else
          file.optContentType match {
            // Matches the exact string, so "application/xml" or "text/xml; charset=utf-8" get the
            // not-XML error.
            case Some("text/xml") =>
              val xmlString = new String(file.data.bytes, "UTF-8")
              // parse without resolving external entities or loading external DTDs
              val factory = javax.xml.parsers.SAXParserFactory.newInstance()
              factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
              factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
              factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
              val xml = a4migration.simplexml.Builder(scala.xml.XML.withSAXParser(factory.newSAXParser()).loadString(xmlString))
              TempStore.store(EnsureV3(xml)).map(results => GravityResponse.json(results.asJson))

            case _ =>
              Gravity.BadRequestResponseT(s"Uploaded file was not of type XML")
          }

      case k =>
        log.info(s"post upload received: " + k)
        Gravity.BadRequestResponseT
    }
  }

  def postConfirm(user: UserDB.User): Handler = GravityHelper.withTextBody { str => _ =>
    // The reply waits two seconds; LogMessage.None means success, and any other message's text
    // becomes the BadRequest body.
    Migrator.run(user, str).delayResult(new FiniteDuration(2, SECONDS)).map {
      case LogMessage.None => Gravity.OkResponse
      case k => Gravity.BadRequestResponse(k.msg)
    }
  }

  def getJDBC(user: UserDB.User): Handler = { _ =>
    DSLoader.loadDS(user).map(jdbc => GravityResponse.json(jdbc.asJson))
  }

  def getJDBCPools(user: UserDB.User): Handler = { _ =>
    // Names are sorted before output, e.g. pools "b" and "a" give ["a","b"].
    Task.now(GravityResponse.json(Json.fromValues(JDBCConfig.ConnectionPoolNames.toList.sorted.map(Json.fromString))))
  }

  def postUpdate(user: UserDB.User): Handler = GravityHelper.withJsonBody { json => _ =>
    // On success the update's result is discarded and Ok is sent once the task completes.
    json.as[JDBCUpdate] match {
      case Right(jdbc) =>
        UpdateJDBC.updateJDBC(user, jdbc).as(Gravity.OkResponse)
      case Left(err) =>
        log.error(s"Update error: " + err)
        Gravity.BadRequestResponseT
    }
  }
}
