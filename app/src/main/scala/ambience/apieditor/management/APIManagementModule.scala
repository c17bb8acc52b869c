/*
 * Wires the API editor module into the web server by registering itself, lazily building its
 * manager, document route, upload helper, bulk route and dynamic code loader, and exposing them as
 * Gravity routes that GravitySystem combines into one handler. All routes except the bulk prefix
 * and the code loader's own route go through withModUser, so their handlers receive the current
 * user. Adding an API reads a name and a source id from JSON, builds a blank or copied document,
 * and saves it through the document route. Downloads, uploads and publish changes are passed on to
 * the API manager or the upload helper.
 */
package ambience
package apieditor
package management

import ambience.codex._
import ambience.framework._
import ambience.gravity._
import ambience.module._
import ambience.module.UserDB.User
import apieditor.{APIId, APIName}
import com.alvator.api.AuditAPI
import com.alvator.arch._
import com.alvator.arch.param.Template
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{Add, JsonPath, Remove}
import com.alvator.gravity.{Gravity, GravityRoute, GravitySystem}
import com.alvator.gravity.Gravity.{BadRequestResponseT, FileUploadItem, GET, Handler, POST}
import com.alvator.gravity.GravityRoute.{all => ANY, path, pathOnly, pathPrefix}
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.{Avatar, CodeLoader, DynamicCodeLoader}
import io.circe.Json
import java.nio.charset.StandardCharsets.UTF_8
import monix.eval.Task
import monix.execution.Scheduler

class APIManagementModule(projectConfig : ProjectConfig,
                          val auditAppender : AuditAPI.AuditAppender,
                          val mongoDB : MongoDB) extends Module with LoggingHelper2 {
  val id = "api"
  val name = "API"
  val url = s"$id/index.html"

  implicit val exeCxt : Scheduler = Scheduler.global

  /**
   * Shared empty JSON array, used as the initial roles list in blankAPI.
   */
  val EmptyArray = Json.fromValues(Nil)

  Elixir.registerInstance(this)

  lazy val avatar = new Avatar(projectConfig)
  lazy val apiManager = new APIManager(this)
  lazy val docRouteForAPI = new UUIDDocumentRoute2(apiManager, "mod-api")
  lazy val uploadHelper = new UploadHelper(apiManager, docRouteForAPI)
  lazy val bulkRoute = new BulkRoute("api", Collections.apiT)

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript = s"js/elx-$id-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = AuditAPI.Component(id, "main")

  /**
   * Both route and routes are lazy, so it does not matter that routes is declared further down; it
   * is built on first access.
   */
  lazy val route : Gravity.Handler = GravitySystem.fromRoutes(routes)

  // Bootstrap script for the launcher page; ${...} placeholders are filled in by the template
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,api};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

  import GravityHelper._
  import RouteHelper.withModUser

  /**
   * The catch-all ANY entry sits last and hands any remaining request to the UUID document route
   * for this module.
   */
  lazy val routes : List[GravityRoute] = List(
    path(GET, "index.html") { withModUser(id){ RouteHelper.buildIndexHtml(codeLoader, id) } },
    pathOnly(GET, "elx-launcher.js") { withModUser(id) { ElxFrameJs(codeLoader, JSLogic) }},

    path(POST, "add") { withModUser(id){ postAdd }},
    path(GET, "data-download/*/*") { withModUser(id){ dataDownload } },
    path(POST, "data-upload/*") { withModUser(id){ dataUpload } },
    path(POST, "publish/*") { withModUser(id){ postPublish } },
    path(POST, "unpublished/*") { withModUser(id){ postUnpublish } },
    path(POST, "upload") { withModUser(id){ UploadHandler.postUpload } },
    path(POST, "upload-zip") { withModUser(id){ UploadHandler.postUploadZip } },
    pathPrefix("bulk") { bulkRoute.handler },
    codeLoader.route,
    ANY { withModUser(id){ docRouteForAPI.route(_).handler } }
  )

  /**
   * Both "name" and "copyFrom" must be present as strings, or params is None and the reply is a
   * bad request; e.g. {"name":"Pets","copyFrom":""} yields a blank API, because prepareNewAPI
   * treats an empty id as no source.
   */
  def postAdd(user: User) : Handler =
    withJsonBody { json => _ =>
      val params = for {
        name     <- json.hcursor.downField("name").as[String].toOption.map(APIName(_))
        copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(APIId(_))
      } yield (name, copyFrom)

      params match {
        case None =>
          log.warn(s"Unable to add - bad json: ${json.noSpaces}")
          BadRequestResponseT
        case Some((name, copyFrom)) =>
          prepareNewAPI(user, name, copyFrom)
            .flatMap(apiJson => docRouteForAPI.save(user, apiJson))
      }
    }

  /**
   * The first wildcard segment is the file format and the second is the API id, both passed to the
   * manager as raw strings.
   */
  def dataDownload(user : User) : Handler =
    seg2 { (fileFormat, apiId) => _ =>
      apiManager.download(user, fileFormat.value, apiId.value)
    }

  /**
   * The file is decoded as UTF-8 text before handing it on, and overwrite stays a string that
   * defaults to "false" when the form omits it.
   */
  def dataUpload(user: User) : Handler =
    seg1 { fileFormat => request =>
      request.formParameter("name").map { name =>
        val overwrite = request.formParameter("overwrite").getOrElse("false")
        log.info(s"upload by ${user.name} parameters: name=$name, overwrite=$overwrite")
        request.formItems.get("file") match {
          case Some(file : FileUploadItem) =>
            log.info(s"Bytes read=${file.data.bytes.length}")
            val data = new String(file.data.bytes, UTF_8)
            uploadHelper.handleUpload(user, fileFormat.value, name, data, overwrite)
          // Covers a missing "file" item and one that is not a FileUploadItem.
          case _ =>
            BadRequestResponseT("Can't read file")
        }
      }.getOrElse { BadRequestResponseT("Missing form item 'name'") }
    }

  /**
   * Publish and unpublish differ only in the status flag passed to setPublish.
   */
  def postPublish(user: User): Handler =
    seg1 { apiId => _ => apiManager.setPublish(user, apiId.value, status =  true) }

  def postUnpublish(user: User): Handler =
    seg1 { apiId => _ => apiManager.setPublish(user, apiId.value, status = false) }

  /**
   * An unknown source id does not fail the request: when the fetched reply is empty, it logs a
   * warning and falls back to a blank API.
   */
  def prepareNewAPI(user : User, name : APIName, copyFrom : APIId) : Task[Json] = {
    if (copyFrom.value.isEmpty) {
      Task.now(blankAPI(user, name))
    } else
      apiManager.get(user, copyFrom.value).map { reply =>
        reply.map(copy(user, name)).getOrElse {
          log.warn(s"Can't locate api $copyFrom, using blank")
          blankAPI(user, name)
        }
      }
  }

  /**
   * The "api" field stores the OpenAPI document as a JSON string, not a nested object, and new
   * APIs start unpublished and owned by the caller's id.
   */
  def blankAPI(user : User, name : APIName) : Json = {
    import io.circe.Json._

    val ret = fromFields(List(
      "name"      -> fromString(name.value),
      "owner"     -> fromString(user.id),
      "access"    -> fromFields(List("roles" -> EmptyArray)),
      "published" -> fromBoolean(false),
      "api"       -> fromString("""{"openapi":"3.0.0"}""")
    ))
    log.info(s"Blank API: ${ret.spaces2}")
    ret
  }

  /**
   * Returns a transformer rather than a document, so it can be mapped over the fetched reply; it
   * strips "_id" so the copy carries no source identifier, then sets the new name and owner.
   */
  def copy(user : User, name : APIName) : Json => Json = {
    val actions = List(
      Remove(JsonPath("_id")),
      Add(None, "name", Json.fromString(name.value)),
      Add(None, "owner", Json.fromString(user.id))
    )
    JsonProcessor.run(actions)
  }
}
