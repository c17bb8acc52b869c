/*
 * Serves the layout module's HTTP routes: the client page and script, loading one layout, adding a
 * layout, uploads, bulk operations, and a final document route for the remaining requests. Reads
 * and writes go through one lazily built LayoutManager over the Mongo connection, which the load,
 * add, upload and document routes share. Adding reads name and copyFrom from the JSON body, builds
 * the new layout JSON, and hands it to the document route to save. Uploads parse the bytes as
 * JSON, check they decode as a LayoutFile, run the delete-before-upload step when overwrite is
 * "true", then add the document under the given name.
 */
package ambience
package layout

import Collections._
import codex._
import framework._
import io.circe._
import io.circe.syntax._
import module._
import monix.eval.Task
import RouteHelper.{withModUser => using}
import UserDB.User
import com.alvator.arch._
import com.alvator.arch.param._
import com.alvator.mongodb._
import com.alvator.webserver._
import com.alvator.gravity._
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonString, collection}
import com.alvator.coredata._
import com.alvator.coredata.JsonProcessor._
import com.alvator.gravity.Gravity._
import io.circe.parser._
import layout.LayoutManagementModule._
import gravity.GravityHelper._
import org.mongodb.scala.bson.collection.immutable.Document

/**
  * LayoutManagementModule is an Ambience Module that enables management of Layouts
  *
  * Loads the layout client scala.js page to perform view / edit layout functions
  *
  * Builds and responds to route requests, performs CRUD operations on layout data in database
  *
  * @param projectConfig Ambience project configuration
  * @param mongoDB       Mongo database connection and operations
  * @param webReply      HTTP response and reply helper
  */
//noinspection TypeAnnotation
class LayoutManagementModule(projectConfig: ProjectConfig,
                             mongoDB: MongoDB,
                             webReply: WebReply)
  extends Module with LoggingHelper2
{
  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * This id also feeds the page URL, the module user check in every route, and the index page
   * build, so changing it moves all three.
   */
  val id: String = "layout"
  val name: String = "Layouts"
  val url: String = s"$id/index.html"

  //noinspection TypeAnnotation
  lazy val layoutManager = new LayoutManager(mongoDB)

  /**
   * The segment after "load" is taken as the layout id; a found layout is returned as JSON, a
   * missing one as 404.
   */
  def getData(user: User) : Handler = seg1 { uuid => _ =>
    layoutManager.get(user, uuid.value).map {
      case Some(json) => GravityResponse.json(json)
      case _          => NotFoundResponse()
    }
  }

  def postAdd(user: User) : Handler = withJsonBody { json => _ =>
    // Both fields must be present strings; if either is missing or not a string, params is None
    // and the request gets a 400.
    val params = for {
      name     <- json.hcursor.downField("name").as[String].toOption.map(LayoutName)
      copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(LayoutId)
    } yield (name, copyFrom)
    params match {
      case Some((name, copyFrom)) =>
        prepareNewLayoutFile(user, name, copyFrom).flatMap { layoutJson =>
          docRoute.save(user, layoutJson)
        }
      case None =>
        log.warn(s"Unable to add - bad json: ${json.noSpaces}")
        BadRequestResponseT
    }
  }

  def prepareNewLayoutFile(user: User, name: LayoutName, copyFrom: LayoutId) : Task[Json] =
    // An empty copyFrom, e.g. "", means start blank; a copyFrom that is not found also falls back
    // to blank rather than failing.
    if (copyFrom.value.isEmpty)
      Task.now(blankLayoutFile(user, name))
    else
      layoutManager.get(user, copyFrom.value).map { reply =>
        reply.map(copy(user, name)).getOrElse {
          log.warn(s"Can't locate layout $copyFrom, using blank")
          blankLayoutFile(user, name)
        }
      }

  /**
   * Dropping _id keeps the copy from carrying the source document's id, and name and owner are
   * replaced with the new name and the current user.
   */
  def copy(user: User, name: LayoutName) : Json => Json = {
    val actions = List(
      Remove(JsonPath("_id")),
      Add(None, "name", Json.fromString(name.value)),
      Add(None, "owner", Json.fromString(user.id))
    )
    json => run(actions, json)
  }

  /**
   * A blank layout holds one default Band, an empty description, no access roles and enabled set
   * to true.
   */
  def blankLayoutFile(user: User, name: LayoutName): Json = {

    val bands = Vector(Band())
    val layout = Layout(bands = bands)
    val layoutJson = layout.asJson
    val json = Json.fromFields(List(
      "name"        -> Json.fromString(name.value),
      "description" -> Json.fromString(""),
      "owner"       -> Json.fromString(user.id),
      "access"      -> Json.fromFields(List("roles" -> EmptyArray)),
      "enabled"     -> Json.fromBoolean(true),
      "layout"      -> layoutJson
    ))
    log.info(s"Blank Layout: ${json.spaces2}")
    json
  }
  val EmptyArray  : Json = Json.fromValues(Nil)
  val EmptyObject : Json = Json.fromFields(Nil)

  lazy val bulkRoute = new BulkRoute("layout", LayoutsT)

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript : String = "js/elx-layout-client-fastopt.js"
    def WebRootDir: java.io.File = projectConfig.WebRootDir
  }
  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /**
   * The all entry at the end passes whatever request reaches it to the document route for the
   * current user.
   */
  lazy val routes = List[GravityRoute](
    GravityRoute.path     ( "index.html",     using(id) { user => RouteHelper.buildIndexHtml(codeLoader, id, user) }),
    GravityRoute.pathOnly ( GET,  "elx-launcher.js", using(id) { user => ElxFrameJs(codeLoader, JSLogic, user)}),
    GravityRoute.pathPrefixOnly (GET,  "load",  using(id) { user => getData(user) }),
    GravityRoute.pathOnly (POST, "add",         using(id) { user => postAdd(user) }),
    GravityRoute.pathOnly (POST, "upload",      using(id) { user => UploadHandler.postUpload(user) }),
    GravityRoute.pathOnly (POST, "upload-zip",  using(id) { user => UploadHandler.postUploadZip(user) }),
    GravityRoute.pathPrefix ("bulk",            bulkRoute.handler),
    codeLoader.route,
    GravityRoute.all      (                     RouteHelper.withModUser(id) { user => docRoute.route(user).handler })
  )

  lazy val docRoute: UUIDDocumentRoute2 = new UUIDDocumentRoute2(layoutManager, "mod-layout")

  /**
   * No s prefix, so the ${...} placeholders stay literal text for Template to fill when ElxFrameJs
   * serves elx-launcher.js.
   */
  val JSLogic = Template(
    """
                           |elx = {};
                           |elx.i18n = ${i18n:ui,layout};
                           |elx.parameters = ${elx-parameters};
                           |$(document).ready(function() { new JSLauncher(); } );
                           |""".stripMargin
  )

  def handleUpload(user: User, bytes: Array[Byte], name: String, overwrite: String): Task[GravityResponse] =
    parse(new String(bytes, "UTF-8")) match {
      case Right(layoutJson) =>
        layoutJson.as[LayoutFile] match {
          case Right(_) =>
            val tPreparation =
              // Only the exact string "true" triggers removal of an existing layout; any other
              // value skips it.
              if (overwrite == "true")
                UploadHelper2.handleDeleteBeforeUpload(layoutManager, user, name)
              else
                Task.now(LogMessage.None)

            tPreparation.flatMap { message =>
              // LogMessage.None means preparation succeeded; any other message is logged and the
              // upload stops with a 400.
              if (LogMessage.None == message) {
                val newDoc: collection.immutable.Document =
                  // The upload name overwrites any name in the file, and the JSON is re-serialised
                  // into a BSON document keyed by that same name.
                  Document(layoutJson.mapObject(_.add("name", Json.fromString(name))).noSpaces)
                layoutManager.add(user, BsonString(name), newDoc).map {
                  case Right(_)  => GravityResponse()
                  case Left(msg) => log(msg); BadRequestResponse("Add failed")
                }
              } else {
                log(message)
                BadRequestResponseT("Overwrite removal failed")
              }
            }
          case Left(err) =>
            log.error(s"Cannot decode uploaded file as a layout: $err")
            BadRequestResponseT("Decode layout failed")
        }
      case Left(err) =>
        log.error(s"Cannot decode uploaded file as json: $err")
        BadRequestResponseT("Decode json failed")
    }
}

object LayoutManagementModule {
  /**
   * Value-class wrappers give names and ids distinct types, so one cannot be passed where the
   * other is expected.
   */
  final case class LayoutName(value: String) extends AnyVal
  final case class LayoutId  (value: String) extends AnyVal
}
