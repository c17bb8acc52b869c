/*
 * Serves the form designer's HTTP endpoints, each wrapped in withModUser so that handlers receive
 * the current user, and most read a form id from the first path segment through seg1. The page and
 * launcher handlers load the user's workflows first. They then merge the form id, proxy prefix and
 * workflow JSON into the values substituted into the index page or the JSLogic script. Lookup
 * handlers turn loader results into JSON responses, and saving goes through update, which writes
 * only to a form owned by the requesting user and stamps lastModified.
 */
package ambience.form.designer

import ambience.form.Collections

import java.io.File

import ambience.module.{GetFromDirectory, Module, ProjectConfig, RouteHelper}
import com.alvator.gravity.{ContentType, Gravity, GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import monix.eval.Task
import com.alvator.webserver.{DynamicCodeLoader, I18N}
import com.alvator.codex.{CodexFilter => FLT}
import org.mongodb.scala.bson.BsonString
import Gravity._
import com.alvator.arch.param.Template
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.Handler
import ambience.api.BinaryStore
import ambience.codex.URFilter
import ambience.form.{CSSExtractor, MongoHelper}
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.module.RouteHelper._
import ambience.gravity.GravityHelper._
import ambience.form.runtime.ProxyPrefix
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Updates._
import com.mongodb.client.result.UpdateResult
import ambience.module.UserDB.User
import com.alvator.mongodb.RichMongoCollection
import com.alvator.webserver.CodeLoader.Options
import monix.execution.Scheduler
import io.circe.syntax._
import io.circe.generic.auto._

class FormDesignerModule(val projectConfig: ProjectConfig) extends Module with LoggingHelper2 {
  val id: String                       = "form-designer"
  val name: String                     = "Form Designer"
  val url: String                      = ""
  implicit val scheduler: Scheduler    = Scheduler.global

  /**
   * Tells the code loader which client script to serve, as a path under the project's web root
   * directory.
   */
  lazy val codeLoaderOptions: Options = new Options {
    def WebScript: String = "js/elx-form-client-fastopt.js"
    def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val formsCltn: RichMongoCollection = MongoHelper.formsCltn
  lazy val workflowsCltn: RichMongoCollection = MongoHelper.workflowsCltn
  lazy val getFromDirectory           = Elixir.get[GetFromDirectory]

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /**
   * Placeholders are filled in by buildLauncher's lookup. formId and proxyPrefix sit inside
   * JavaScript string quotes, and safeId leaves no quote characters in the id.
   */
  val JSLogic: Template = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,form};
      |elx.parameters = ${elx-parameters};
      |elx.formId = "${formId}";
      |elx.workflows = ${workflows};
      |elx.form = { i18n: {} };
      |$(document).ready(function() { new FormDesigner("${formId}","${proxyPrefix}"); } );
      |""".stripMargin
  )

  /**
   * Routes are tried as listed, with the code loader's own route added last. Every other route
   * first resolves the module user for this module's id.
   */
  lazy val routes = List(
    GravityRoute.path(GET, "*/index.html", withModUser(id, buildIndexHtml)),
    GravityRoute.pathOnly(GET, "*/elx-launcher.js", withModUser(id, buildLauncher)),
    GravityRoute.pathOnly(GET, "*/elx-custom-runtime.css", withModUser(id, buildCSS)),
    GravityRoute.path(GET, "*/datasets", withModUser(id, getDatasets)),
    GravityRoute.path(GET, "stores", withModUser(id, getStores)),
    GravityRoute.path(GET, "*/forms", withModUser(id, getForms)),
    GravityRoute.path(GET, "*/workflows", withModUser(id, getWorkflows)),
    GravityRoute.path(GET, "*/validation-chainsets", withModUser(id, getValidationChainsets)),
    GravityRoute.path(GET, "*/file", withModUser(id, getFile)),
    GravityRoute.path(POST, "*/file", withModUser(id, postFile)),
    GravityRoute.pathPrefix(GET, "images", withModUser(id, staticImages)),
    GravityRoute.path(GET, "languages", withModUser(id, getLanguageList)),
    codeLoader.route
  )

  /**
   * The extras are handed to the shared index builder, so the page sees the filtered form id and
   * this user's workflows.
   */
  def buildIndexHtml(user: User): Handler = seg1 { formId => request =>
    WorkflowLoader.apply(user) flatMap { workflows =>
      val extras = Map[String,String](
        "formId"      -> safeId(formId.value),
        "proxyPrefix" -> proxyPrefix,
        "workflows"   -> workflows.asJson.spaces2,
      )
      val handler = RouteHelper.buildIndexHtml(codeLoader, id, extras, user)
      handler(request)
    }
  }

  def buildLauncher(user: User): Handler = seg1 { formId => request =>
    WorkflowLoader(user) flatMap { workflows =>
      val extras = Map[String,String](
        "formId"      -> safeId(formId.value),
        "proxyPrefix" -> proxyPrefix,
        "workflows"   -> workflows.asJson.spaces2,
      )
      // Keys in extras win over the shared lookup, so "formId" comes from here while a key such as
      // "i18n:ui,form" falls through. lift turns the combined partial function into the String =>
      // Option[String] that substitute takes.
      val lookup = extras.orElse(RouteHelper.lookup(codeLoader, user, request))
      Task.now(GravityResponse.javascript(JSLogic.substitute(lookup.lift)))
    }
  }

  def buildCSS(user: User): Handler = seg1 { formId => request =>
    // A form that is missing or outside the user's access gives 404 instead of CSS.
    getForm(user, formId.value) flatMap {
      case Some(form) =>
        CSSExtractor(user, form) map { s =>
          GravityResponse(
            headers = Headers(ContentType(s"text/css", Some("utf-8")).asHeader),
            body = DataBytes(s.content))

        }
      case None => Gravity.NotFoundResponseT
    }
  }

  def getForm(user: User, formId: String): Task[Option[Document]] = {
    // Access rules and the id are combined, so an existing form the user may not see also yields
    // None.
    val filter = FLT.And(URFilter.accessFilter(user), FLT.Eq("_id", BsonString(formId)))

    for {
      cltn <- Collections.formsT
      opt  <- cltn.findO(filter).firstOptionL
    } yield opt
  }

  lazy val proxyPrefix: String = ProxyPrefix.value

  private def update(user: User, formId: String, json: io.circe.Json): Task[GravityResponse] = {
    // The request JSON is reparsed as a BSON document so its fields keep their BSON types when
    // copied into $set updates.
    val newDoc: Document = Document(json.noSpaces)

    import org.mongodb.scala.bson.conversions.Bson
    import org.mongodb.scala.bson.BsonValue

    val idFilter: Bson          = Filters.eq("_id", BsonString(formId))
    val ownerFilter: Bson       = Filters.eq("owner", BsonString(user.id))
    val updateLastModified: Bson = currentDate("lastModified")

    // The for over Options needs all four fields. A body with name, items and rules but no
    // nextIndex gives None and a 400 response. lastModified is set to the database server's
    // current date.
    val optUpdates = for {
      name      <- newDoc.get[BsonValue]("name").map(set("name", _))
      nextIndex <- newDoc.get[BsonValue]("nextIndex").map(set("nextIndex", _))
      items     <- newDoc.get[BsonValue]("items").map(set("items", _))
      rules     <- newDoc.get[BsonValue]("rules").map(set("rules", _))
    } yield combine(name, nextIndex, items, rules, updateLastModified)

    optUpdates match {
      case Some(updates) =>
        // Matching on both id and owner makes another user's form look absent. A matched count of
        // 1 counts as success even when nothing changed, and any other count is logged and
        // answered with 404.
        formsCltn.updateOneT(Filters.and(idFilter, ownerFilter), updates) map { (reply: UpdateResult) =>
          if (reply.getMatchedCount == 1L)
            OkResponse
          else {
            log.warn(s"Can't update form $formId with owner ${user.id} (${user.name})")
            NotFoundResponse
          }
        }
      case None =>
        Gravity.BadRequestResponseT
    }
  }

  def getDatasets(user: User): Handler = seg1{ formId => request =>
    GetDatasets(user, formId.value) map { kvs =>
      // Dataset keys are unwrapped to plain strings so that they can become JSON object keys.
      kvs map { kv => kv._1.value -> kv._2 }
    } map { m =>
      m.asJson
    } map GravityResponse.json
  }

  def getStores(user: User): Handler = { (_: GravityRequest) =>
    val api = Elixir.get[BinaryStore]
    // Store location names are collected, sorted alphabetically and returned as a JSON array.
    api.locations.map(_.value).toListL map { _.sorted } map { _.asJson } map GravityResponse.json
  }

  def getWorkflows(user: User): Handler = seg1{ formId => request =>
    GetWorkflows(user, formId.value) map { list =>
      list.asJson
    } map GravityResponse.json
  }

  def getValidationChainsets(user: User): Handler = seg1{ formId => request =>
    GetValidationChainsets(user, formId.value) map { m =>
      m.asJson
    } map GravityResponse.json
  }

  def getForms(user: User): Handler = seg1{ formId => request =>
    GetForms(user,formId.value) map {
      // Collapses the form list to an id-to-name object. If an id repeats, toMap keeps the last
      // name.
      _.map { fi => fi.id -> fi.name }.toMap
    } map { m =>
      m.asJson
    } map GravityResponse.json
  }

  def getFile(user: User): Handler = seg1{ formId => req =>
    // The Accept-Language header chooses the language that the runtime fetch uses.
    val acceptLanguage = I18N.getAcceptLanguage(req)
    RuntimeHandler.fetch(user,acceptLanguage,formId.value,false)
  }

  def postFile(user: User): Handler = seg1{ formId => withJsonBody { json => request =>
    update(user, formId.value, json)
  }}

  def staticImages(user: User): Handler = { (request: GravityRequest) =>
    getFromDirectory(request.copy(path = request.path))
  }

  /**
   * Keeps only letters, digits and hyphens, so "form 1/x" becomes "form1x".
   */
  private def safeId(s: String): String = s.filter { ch => ch.isLetterOrDigit || ch == '-' }

  def getLanguageList(user: User): Handler = { (_: GravityRequest) =>
    Task.now(GravityResponse.json(I18NLanguages.availableLanguages))
  }

}
