/*
 * Wires the internationalisation admin module into the Gravity web server. Building an instance
 * registers the I18N API implementation, while the document manager, bulk route, dynamic script
 * loader and routes are created lazily on first use. The route list becomes one handler: the name
 * list, translation lookup and add handlers read MongoDB or the I18N implementation and answer
 * with JSON. New entries start as a blank JSON document and are saved through the UUID document
 * route.
 */
package ambience.i18n.management

import ambience.api.I18NAPI
import ambience.framework.{AdminCollections, ElxFrameJs, UUIDDocumentRoute2}
import ambience.gravity.GravityHelper
import ambience.i18n.api.I18NImplementation
import ambience.i18n.common.I18NName
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.UserDB.User
import ambience.module.{Module, PrivilegeSupplier, ProjectConfig, RouteHelper}
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor._
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.mongodb.{FindOptions, MongoDB}
import com.alvator.webserver.I18N.getAcceptLanguage
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.Json
import io.circe.syntax._
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.model.{Filters, Projections}

object I18nManagementModule {
  /**
   * Uploaded i18n document: access defaults to an empty JSON object, master to an empty array and
   * translations to an empty list, but lastModified has no default and must always be supplied.
   */
  final case class I18nUploadStructure(_id: String,
                                       name: String,
                                       owner: String,
                                       access: Json = Json.fromFields(Nil),
                                       master: Json = JsonProcessor.EmptyArray,
                                       translations:List[Json]= Nil,
                                       lastModified:Json)

}

class I18nManagementModule(projectConfig: ProjectConfig, val auditAppender: AuditAppender, val mongoDB: MongoDB)
  extends Module
  with PrivilegeSupplier
  with LoggingHelper2 {

  val id = "i18n"
  val name = "Internationalisation"
  val url = s"i18n/index.html"

  // Runs in the constructor, so every new module instance registers the implementation again.
  Elixir.registerInstance[I18NAPI](I18NImplementation)

  lazy val i18nManager = new I18nManager(this)
  lazy val docRouteForI18n = new UUIDDocumentRoute2(i18nManager, "mod-i18n")
  /**
   * Bulk operations, built with the module id, act on the I18N and I18NTranslations codex
   * collections.
   */
  lazy val bulkRoute = {
    new BulkRoute(
      id,
      AdminCollections.codexDB.getCodexCollection("I18N"),
      AdminCollections.codexDB.getCodexCollection("I18NTranslations")
    )
  }

  lazy val codeLoaderOptions = {
    new CodeLoader.Options {
      def WebScript = "js/elx-i18n-client-fastopt.js"

      def WebRootDir = projectConfig.WebRootDir
    }
  }
  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = Component(id, "main")

  lazy val route = GravitySystem.fromRoutes(routes)

  /**
   * Inside the s-interpolator `$$` yields a literal `$`, so the template receives the
   * `${i18n:ui,i18n}` and `${elx-parameters}` placeholders and the `$(document).ready` call
   * unchanged.
   */
  val JSLogic = Template(
    s"""
      |elx = {};
      |elx.i18n = $${i18n:ui,i18n};
      |elx.parameters = $${elx-parameters};
      |$$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin
  )

  /**
   * Index, launcher, add and upload need a module user, names needs any user, and translations has
   * no user wrapper. The catch-all document route sits last, after the code loader route.
   */
  lazy val routes = List(
    GravityRoute.path(GET, "index.html")(RouteHelper.withModUser(id)(RouteHelper.buildIndexHtml(codeLoader, id, _))),
    GravityRoute.pathOnly(GET, "elx-launcher.js")(RouteHelper.withModUser(id)(ElxFrameJs(codeLoader, JSLogic, _))),
    GravityRoute.path(GET, "names")(RouteHelper.withUser(getNames)),
    GravityRoute.path(POST, "add")(RouteHelper.withModUser(id)(postAdd)),
    GravityRoute.path(POST, "upload")(RouteHelper.withModUser(id)(UploadHandler.postUpload)),
    GravityRoute.path(POST, "upload-zip")(RouteHelper.withModUser(id)(UploadHandler.postUploadZip)),
    GravityRoute.path(GET, "translations/*")(getTranslations),
    GravityRoute.pathPrefix("bulk")(bulkRoute.handler),
    codeLoader.route,
    GravityRoute.all(RouteHelper.withModUser(id)(user => docRouteForI18n.route(user).handler))
  )

  /**
   * Fetches only the name field of documents that have one, turns each into a string and returns
   * the whole list as a JSON array.
   */
  def getNames(userDB: User): Gravity.Handler = { _ =>
    val options = FindOptions.projections(Projections.include("name"))
    i18nManager.cltn.findO(Filters.exists("name"), options)
      .flatMap(getName)
      .toListL
      .map(names => GravityResponse.json(names.asJson))
  }

  /**
   * Emits the name when the document holds one and nothing otherwise, so such documents drop out
   * of the list.
   */
  def getName(doc: org.mongodb.scala.bson.collection.immutable.Document): Observable[String] = {
    Observable.fromIterable(
      doc.get[BsonString]("name").map(_.getValue)
    )
  }

  /**
   * The first segment after `translations/` is the category. The language comes from the
   * Accept-Language header, and only `result.values` are encoded.
   */
  def getTranslations: Gravity.Handler = GravityHelper.seg1 { name =>
    (request: GravityRequest) =>
      val lang = I18NAPI.Language(getAcceptLanguage(request))
      I18NImplementation.loadTranslations(lang, I18NAPI.Category(name.value))
        .map(result => GravityResponse.json(result.values.asJson))
  }

  def postAdd(user: User): Gravity.Handler =
    GravityHelper.withJsonBody { json => _ =>
      {
        // The name field must be a JSON string. For example, `{"name":"labels"}` saves a blank
        // entry called labels owned by the user. `{"name":5}` or a missing name logs a warning and
        // returns a bad request.
        val params: Option[Json] = json.hcursor
          .downField("name").as[String].toOption
          .map(I18NName(_))
          .flatMap { (name: I18NName) =>
            for {
              i18nJson <- Some(prepareNewI18n(user, name))
            } yield i18nJson
          }
        params match {
          case Some(i18nJson) => docRouteForI18n.save(user, i18nJson)
          case None =>
            log.warn(s"Unable to add - bad json: ${json.noSpaces}")
            BadRequestResponseT
        }
      }
    }

  def prepareNewI18n(user: User, name: I18NName): Json = {
    blankI18n(user, name)
  }

  /**
   * No `_id` is set here.
   */
  def blankI18n(user: User, name: I18NName) = {
    Json.obj(
      "name" -> Json.fromString(name.value),
      "owner" -> Json.fromString(user.id),
      "access" -> Json.fromFields(List("roles" -> EmptyArray)),
      "master" -> EmptyArray
    )
  }

  /**
   * The returned function passes the source JSON through `run` with these actions, so the result
   * carries no `_id` and takes the given name and the user as owner.
   */
  def copy(user: User, name: I18NName): Json => Json = {
    val actions = List(
      Remove(JsonPath("_id")),
      Add(None, "name", Json.fromString(name.value)),
      Add(None, "owner", Json.fromString(user.id))
    )
    json => {
      run(actions, json)
    }
  }

  /**
   * Declares a single privilege for translators.
   */
  override def requiredPrivileges: List[Privilege] =
    List(Privilege("mod-i18n-translator", "Allowed to maintain translations, but not master values"))

}
