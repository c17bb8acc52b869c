/*
 * Serves dashboard views as a web module: routes for the index page and launcher script, a list of
 * choosable views, fetching a stored view by id, adding a view copied from an existing dashboard,
 * uploading a view file, bulk operations and a catch-all document route. Each user-facing route is
 * wrapped in RouteHelper.withModUser, which hands a User to a handler method returning a Task of
 * GravityResponse. Stored views are read and written through dashboardViewManager, which docRoute
 * and the upload path share.
 */
package ambience
package dashboards

import com.alvator.api.AuditAPI
import com.alvator.arch.LoggingHelper2
import com.alvator.webserver.{ CodeLoader, DynamicCodeLoader }
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.codex.{ BulkRoute, UUIDDocumentRoute, UploadHelper }
import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper._
import ambience.module.{ Module, ProjectConfig, RouteHelper }
import ambience.module.UserDB.User

object DashboardViewModule {
  /**
   * Used only to check that uploaded JSON has the shape of a dashboard view; the decoded value is
   * thrown away and the original JSON is what gets stored.
   */
  final case class ViewUploadStructure(
      name: String,
      owner: String,
      access: Json = Json.fromFields(Nil),
      enabled: Boolean,
      width: Int,
      height: Int,
      view: Json
  )
}

class DashboardViewModule(
  projectConfig: ProjectConfig,
  val auditAppender: AuditAPI.AuditAppender
) extends Module with LoggingHelper2 {
  import DashboardViewModule._
  import com.alvator.arch.LogMessage
  import com.alvator.gravity.Gravity._
  import com.alvator.gravity.{ GravityResponse, GravityRoute, GravitySystem }
  import Collections.dashboardViewsT

  val id = "dashboard-views"

  val name = "Dashboard Views"

  val url = s"$id/index.html"

  implicit val exeCxt: Scheduler = Scheduler.global

  val EmptyArray = Json.fromValues(Nil)
  val EmptyObject = Json.fromFields(Nil)

  lazy val dashboardViewManager = new DashboardViewManager(this)

  lazy val docRoute = new UUIDDocumentRoute(dashboardViewManager, "mod-" + id)

  /**
   * Points the code loader at the compiled client script under the project's web root.
   */
  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    override def WebScript = "js/elx-dashboards-client-fastopt.js"
    override def WebRootDir = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = AuditAPI.Component(id, "main")

  lazy val bulkRoute = new BulkRoute("dashboard-views", dashboardViewsT)

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /**
   * Sets up the i18n strings and parameters as globals on elx, then starts ViewsJSLauncher once
   * the page's DOM is ready.
   */
  val JSLogic = com.alvator.arch.param.Template(
  """
    |elx = {};
    |elx.i18n = ${i18n:ui,dashboard-views};
    |elx.parameters = ${elx-parameters};
    |$(document).ready(function() { new ViewsJSLauncher(); } );
    |""".stripMargin)

  /**
   * The GravityRoute.all document route comes last so that the specific paths above get the first
   * chance to match.
   */
  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path(GET, "index.html", RouteHelper.withModUser(id) { implicit user =>
      RouteHelper.buildIndexHtml(codeLoader, id, user)
    }),

    GravityRoute.pathOnly(GET, "elx-launcher.js", RouteHelper.withModUser(id) { implicit user =>
      ElxFrameJs(codeLoader, JSLogic, user)
    }),

    GravityRoute.path(GET, "choices", RouteHelper.withModUser(id) { user =>
      dashboardViewChoices(user)
    }),

    GravityRoute.path(GET, "data/*", RouteHelper.withModUser(id) { user =>
      getDataSeg(user)
    }),

    GravityRoute.path(POST, "add", RouteHelper.withModUser(id) { user =>
      postAdd(user)
    }),

    GravityRoute.path(POST, "upload", RouteHelper.withModUser(id) { user =>
      postUpload(user)
    }),

    GravityRoute.pathPrefix("bulk", bulkRoute.handler),

    codeLoader.route,

    GravityRoute.all(RouteHelper.withModUser(id) { user =>
      docRoute.route(user).handler
    })
  )

  // The tricky bit here is that we want to record the width and height of the
  // dashboard, in addition to just repeating the json for it.
  def prepareNewDashboardView(
    user: User,
    name: String,
    dashboard: String,
    view: String
  ): Task[Option[Json]] = {
    val choices = new DashboardViewChoices(user)
    // Width and height come from the chosen view, so picking a view of 800 by 600 stores those
    // numbers next to its JSON; the new view starts enabled, owned by the caller, with an empty
    // roles list.
    choices.getChosenView(dashboard, view) map {
      case Some(chosen) => {
        Some(Json.obj(
          "name" -> Json.fromString(name),
          "owner" -> Json.fromString(user.id),
          "access" -> Json.obj("roles" -> Json.fromValues(Nil)),
          "enabled" -> Json.fromBoolean(true),
          "width" -> Json.fromInt(chosen.width),
          "height" -> Json.fromInt(chosen.height),
          "view" -> chosen.view
        ))
      }
      // None here makes postAdd answer with a not-found response.
      case None => {
        log.warn(s"Can't locate dashboard $dashboard view $view")
        None
      }
    }
  }

  def dashboardViewChoices(user: User): Handler = {
    _ => {

      val handler = new DashboardViewChoices(user)
      handler.run() map { list =>
        GravityResponse.json(list.asJson)
      }
    }
  }

  def getDataSeg(user: User): Handler =
    // The single path segment after data/ is taken as the view's UUID; an unknown id gives a
    // not-found response.
    seg1 { uuid => _ =>
      dashboardViewManager.get(user, uuid.value) map {
        case Some(json) => GravityResponse.json(json)
        case None => NotFoundResponse
      }
    }

  def postAdd(user: User): Handler = withJsonBody { json => _ =>
    (for {
      name <- json.hcursor.downField("name").as[String].toOption
      dashboard <- json.hcursor.downField("dashboard").as[String].toOption
      view <- json.hcursor.downField("view").as[String].toOption
    } yield (name, dashboard, view)) match {
      case Some((name, dashboard, view)) =>
        prepareNewDashboardView(user, name, dashboard, view) flatMap {
          // Persisting goes through docRoute, so the save uses the same document handling as the
          // catch-all route.
          case Some(viewJson) => docRoute.save(user, viewJson)
          case None => NotFoundResponseT
        }

      case None => {
        log.warn(s"Unable to add - bad json: ${json.noSpaces}")
        BadRequestResponseT
      }
    }
  }

  def postUpload(user: User): Handler = request => {

    // A missing name form field gives a bad request; overwrite defaults to "false", and only the
    // exact string "true" triggers deletion.
    request.formParameter("name") map { name =>

      val overwrite = request.formParameter("overwrite").getOrElse("false")

      log.info(s"upload by ${user.name} " + s"parameters: " + s"name=$name, " + s"overwrite=$overwrite")

      // The file item must be an uploaded file; a plain form value or nothing under "file" is
      // rejected.
      request.formItems.get("file") match {
        case Some(file: FileUploadItem) =>
          handleUpload(user, file.data.bytes, name, overwrite)

        case _ =>
          BadRequestResponseT("Can't read file")
      }
    } getOrElse {
      BadRequestResponseT("Missing form item 'name'")
    }
  }

  def handleUpload(
    user: User,
    bytes: Array[Byte],
    name: String,
    overwrite: String
  ): Task[GravityResponse] = {
    // The bytes are read as UTF-8; text that is not valid JSON gives a bad request before any
    // shape check.
    io.circe.parser.parse(new String(bytes, UTF_8)) match {

      case Right(viewJson) => {
        viewJson.as[ViewUploadStructure] match {
          case Right(_) => {
            // With overwrite set, the existing view with this name is removed first;
            // LogMessage.None is the success signal, and any other message stops the upload.
            val fpreparation: Task[LogMessage] =
              if (overwrite == "true")
                UploadHelper.handleDeleteBeforeUpload(dashboardViewManager, user, name)
              else Task.now(LogMessage.None)

            fpreparation flatMap {
              case LogMessage.None => {
                // The form's name replaces any name inside the file, so the stored document's name
                // matches the key passed to add.
                val newDoc = Document(viewJson.mapObject(_.add("name", Json.fromString(name))).noSpaces)

                dashboardViewManager.add(user, BsonString(name), newDoc) map {
                  case Right(_) => OkResponse
                  // A failed add is logged and reported as a bad request rather than an error.
                  case Left(msg) => log(msg); BadRequestResponse("Add failed")
                }
              }

              case msg => {
                log(msg)
                BadRequestResponseT("Overwrite removal failed")
              }
            }
          }

          case Left(err) => {
            log.error(s"Cannot decode uploaded file as a dashboard: $err")
            BadRequestResponseT("Decode view failed")
          }
        }
      }

      case Left(err) => {
        log.error(s"Cannot decode uploaded file as json: $err")
        BadRequestResponseT("Decode json failed")
      }
    }
  }
}
