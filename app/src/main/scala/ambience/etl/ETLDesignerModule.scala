/*
 * Wires the ETL designer into the web server: while it is being built it registers the core node
 * categories and any named in config, and it listens on the event bus for job-cancel events. Each
 * user gets a route tree in which a first path segment that no named route matches is read as a
 * chainset id. Templates and HTML pages fill their placeholders from customLookup, which chains
 * i18n, parameter and fallback lookups. Chainsets are read under the user's access filter but
 * written only when the user owns them.
 */
package ambience
package etl

import io.circe, circe.Json
import circe.generic.auto._
import circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonString, BsonValue}

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.arch.util.ConfigUtil
import com.alvator.codex.{CodexDB, CodexFilter, CodexUpdate}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{AsyncResponseHelper, GravityRoute, GravityResponse, GravitySystem}
import com.alvator.webserver._

import org.mongodb.scala.bson.collection.immutable.Document

import codex.URFilter
import etl.runtime.OpusETL
import etl.serverui.UIRoute
import framework.{EventBus, HtmlResponseBuilder}
import gravity.GravityHelper._
import module._
import stepdictionary.StepDictionary

class ETLDesignerModule(
    projectConfig: ProjectConfig,
    val webTree: WebTree,
    webReply: WebReply,
    codexDB: CodexDB
) extends Module with LoggingHelper2 {

  import ETLDesignerModule._

  val id = "etl-designer"
  val name: String = "ETL Designer"
  val url: String = ""

  implicit val exeCxt: Scheduler = Scheduler.global

  ModuleRegistration.init()

  /**
   * Strict vals run in declaration order, so this list exists before the registration below and
   * before `categories` reads it.
   */
  val nodeCategories: List[ETLNodeCategory] = buildNodeCategories()

  nodeCategories foreach (_.register())

  // Cancel a running ETL job when a cancel event arrives
  EventBus.events foreach { msg =>
    // Other event types are ignored; a cancel event without a jobId cancels nothing.
    if (msg.eventType == "etl-job/cancel") {
      msg.doc.get[BsonString]("jobId").map(_.getValue) foreach { jobId =>
        AsyncResponseHelper.cancel(AsyncResponseHelper.Id(jobId))
      }
    }
  }

  /**
   * Lazy, so the avatar and code loader are built on the first request that needs them, via
   * customLookup or accessRoutes.
   */
  lazy val avatar = new Avatar(projectConfig)

  lazy val codeLoaderOptions = new CodeLoader.Options {
    override def WebScript = "js/elx-etl-core-client-fastopt.js"
    override def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * Computed once at construction and wrapped in an already-completed Task, so every categories
   * request reuses one response; categories with no step types are dropped.
   */
  val categories = {
    val all = ETLStepCategories(nodeCategories.map(_.definition).filter(c => c.stepTypes.nonEmpty ))
    Task.now(GravityResponse.json(all.asJson))
  }

  lazy val uiRoute: UIRoute = new UIRoute(this)

  /**
   * Each ${...} placeholder is resolved through the lookup passed to substitute; buildLauncher
   * supplies chainsetId ahead of the shared lookup.
   */
  val JSLogic = Template("""
      |elx = {};
      |elx.i18n = ${i18n:ui,etl-core,etl};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new DesignerJSLauncher("${chainsetId}"); } );
      |""".stripMargin)

  lazy val stepHelpManager: StepHelpManager = new StepHelpManager(id, webReply)

  lazy val stepDictionary = new StepDictionary(this, webReply)

  val DictionaryLogic = Template("""
      |elx = {};
      |elx.i18n = ${i18n:ui,etl-core,etl,etl-dictionary};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSDictionaryLauncher(); } );
      |""".stripMargin)

  /**
   * Its placeholder is spelled chainSetId, and getDependencyJS supplies exactly that key.
   */
  val DependencyLogic = Template("""
      |elx = {};
      |elx.i18n = ${i18n:ui,etl-core,etl,etl-dependency};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSDependencyLauncher("${chainSetId}"); } );
      |""".stripMargin)

  /**
   * The route list is rebuilt from `routes` for each user the handler is given.
   */
  lazy val route: Handler = RouteHelper.withModUser(id) { user =>
    GravitySystem.fromRoutes {
      routes(user)
    }
  }

  /**
   * constructorMap comes first in orElse, so its chainsetId wins over any same-named key from the
   * shared lookup.
   */
  def indexHtml(user: UserDB.User, chainsetId: String): Handler = {
    val constructorMap = Map("chainsetId" -> safeId(chainsetId))
    customLookup(user) { lookup =>
      RouteHelper.buildIndexHtml(id, constructorMap orElse lookup)
    }
  }

  /**
   * The caller's lookup is tried before the shared one; if webReply cannot build the page, the
   * response is NotFoundResponse, and the work runs only when the Task runs.
   */
  def buildHtml(user: UserDB.User, path: String)(lookup: PartialFunction[String, String]): Handler = customLookup(user) { fn =>
    request =>
      val language = I18N.getAcceptLanguage(request)
      Task {
        webReply.buildHtml(path, language, lookup orElse fn).map(HtmlResponseBuilder(_)).getOrElse(NotFoundResponse)
      }
  }

  /**
   * Keys are tried in order: registry i18n, general i18n, ELX parameters, then
   * RouteHelper.notFound. A new lookup placed after notFound would shadow nothing, since earlier
   * sources win.
   */
  def customLookup(user: UserDB.User)(fn: PartialFunction[String, String] => Handler): Handler = { request =>
    val acceptLanguage = I18N.getAcceptLanguage(request)
    val pf = (I18NRegistry lookup acceptLanguage) orElse
        (I18N lookup acceptLanguage) orElse
        (ElxParameters.lookup(projectConfig, user, avatar, codeLoader, acceptLanguage)) orElse
        RouteHelper.notFound
    fn(pf)(request)
  }

  def accessRoutes(user: UserDB.User): Vector[GravityRoute] = Vector(
      codeLoader.route,
      GravityRoute.path("dictionary.html")(getDictionary(user)),
      GravityRoute.path("dictionary.js")(getDictionaryJS(user)),
      GravityRoute.path("dependency.html")(getDependency(user)),
      GravityRoute.path("dependency.js")(getDependencyJS(user)),
      GravityRoute.path("step-dictionary")(getStepDictionary),
      GravityRoute.path("categories") { _ => categories },
      GravityRoute.path("uses")(getUses(user)),
      GravityRoute.pathPrefix("step-help")(getStepHelp)
    )

  /**
   * The chainset catch-all is appended after all named routes, so paths such as dictionary.html
   * are listed before the first segment is treated as a chainset id.
   */
  def routes(user: UserDB.User): List[GravityRoute] =
    (accessRoutes(user) ++ InfoRoute.routes(user) ++ uiRoute.routes(user) ++ OpusETL.authRoutes(user) :+
        GravityRoute.all(chainsetHandler(user))).toList

  /**
   * An empty map means only the customLookup sources fill the page.
   */
  def getDictionary(user: UserDB.User): Handler =
    buildHtml(user, id + "/_dictionary.html")(Map.empty)

  def getDictionaryJS(user: UserDB.User): Handler = customLookup(user) { lookup =>
    _ => Task.now(GravityResponse.javascript(DictionaryLogic.substitute(lookup.lift)))
  }

  /**
   * The chainset id comes from the `id` query parameter and is sanitised before it reaches the
   * page.
   */
  def getDependency(user: UserDB.User): Handler = parameter("id") { chainSetId =>
    buildHtml(user, id + "/_dependency.html")(Map("chainSetId" -> safeId(chainSetId)))
  }

  def getDependencyJS(user: UserDB.User): Handler = parameter("id") { chainSetId =>
    customLookup(user) { baseLookup =>
      _ => {
        val lookup = Map("chainSetId" -> safeId(chainSetId)) orElse baseLookup
        Task.now(GravityResponse.javascript(DependencyLogic.substitute(lookup.lift)))
      }
    }
  }

  /**
   * Forces the lazy stepDictionary on the first call.
   */
  def getStepDictionary: Handler = _ => Task.now(stepDictionary.response)

  /**
   * The remaining path after the step-help prefix selects the help entry; an unknown entry or
   * language gives NotFoundResponse.
   */
  def getStepHelp: Handler = { request =>
    Task {
      stepHelpManager(request.unmatchedPath.toString, I18N.getAcceptLanguage(request)) getOrElse NotFoundResponse
    }
  }

  def getUses(user: UserDB.User): Handler = _ => BuildUses(user).map { j => GravityResponse.json(j) }

  /**
   * The first path segment is taken as the chainset id for every route below.
   */
  def chainsetHandler(user: UserDB.User): Handler =
    seg1 { chainsetId => chainsetRoutes(user, chainsetId.value) }

  def logRoute(msg: String)(fn: => Handler): Handler = { request =>
    log.info(msg + s" unmatched: ${request.unmatchedPath.toString}")
    fn(request)
  }

  /**
   * GET and POST on "file" are separate routes, so reading and saving one chainset share a URL.
   */
  def chainsetRoutes(user: UserDB.User, chainsetId: String): Handler =
    GravitySystem.fromRoutes(List(
      GravityRoute.path("index.html")(indexHtml(user, chainsetId)),
      GravityRoute.pathOnly(GET, "elx-launcher.js")(buildLauncher(user, chainsetId)),
      GravityRoute.path("output.html")(getOutputHandler(user, chainsetId)),
      GravityRoute.path(GET, "file")(getFile(user, chainsetId)),
      GravityRoute.path(POST, "file")(postFile(user, chainsetId)),
      GravityRoute.path("explain")(explain(user, chainsetId)),
      GravityRoute.path("imports")(imports(user, chainsetId))
    ))

  def buildLauncher(user: UserDB.User, chainsetId: String): Handler = customLookup(user) { fn =>
    _ => {
      val lookup = Map("chainsetId" -> safeId(chainsetId))
      Task.now(GravityResponse.javascript(JSLogic.substitute((lookup orElse fn).lift)))
    }
  }

  /**
   * A request without a feedId query parameter gets a 400 instead of a page with an empty feed.
   */
  def getOutputHandler(user: UserDB.User, chainsetId: String): Handler = { request =>
    request.parameters.get("feedId") match {
      case Some(feedId) =>
        buildHtml(user, id + "/_output.html")(
          Map("chainsetId" -> safeId(chainsetId), "feedId" -> safeId(feedId)))(request)
      case None => BadRequestResponseT("Missing feedId")
    }
  }

  def getFile(user: UserDB.User, chainsetId: String): Handler = {_ => fetch(user, chainsetId) }

  /**
   * A body that is not JSON gives a 400; parsed JSON is passed through ChainSorter before saving.
   */
  def postFile(user: UserDB.User, chainsetId: String): Handler = { request =>
    jsonT(request) flatMap {
      case Some(json) => update(user, chainsetId, ChainSorter(json))
      case None => BadRequestResponseT("Cannot parse json body")
    }
  }

  def explain(user: UserDB.User, chainsetId: String): Handler = { request =>
    Explain(this, user, I18N.getAcceptLanguage(request), chainsetId)
  }

  def imports(user: UserDB.User, chainsetId: String): Handler = { request =>
    Imports(this, user, I18N.getAcceptLanguage(request), chainsetId)
  }

  // Keeps only letters, digits and '-' so the id can be embedded in HTML/JS
  private def safeId(s: String): String = s.filter(ch => ch.isLetterOrDigit || ch == '-')

  /**
   * Reads the ambience.etl.categories config as a key-to-class-name map and loads each named Scala
   * object by reflection; for a value "x.FooCategory" it loads class "x.FooCategory$" and reads
   * its MODULE$ field. Entries whose class is missing or whose object is not an ETLNodeCategory
   * are logged and skipped, so bad config never stops the module.
   */
  protected def buildNodeCategories(): List[ETLNodeCategory] = {
    log.info("Building node categories")

    val extras = {
      // Uses the thread's context class loader so that category classes visible to it can be
      // found.
      val loader = Thread.currentThread().getContextClassLoader
      val dynamicConfig = Categories.apply(
          ConfigUtil.getStringMap(projectConfig.config.getConfig("ambience.etl.categories")))

      dynamicConfig.categories flatMap {
        case (key, value) =>
          scala.util.Try {
            // A Scala object's instance is the MODULE$ field of its class, the name with "$" added
            Class.forName(value + "$", true, loader).getField("MODULE$").get(null)
          } match {
            case scala.util.Success(cat: ETLNodeCategory) => Some(cat)
            case scala.util.Success(other) =>
              log.error(s"Can't load category: $key $value, got $other")
              None
            case scala.util.Failure(err) =>
              log.error(s"Can't load category: $key $value: $err")
              None
          }
      }
    }

    // Core categories always come first, ahead of the configured extras.
    core ++ extras
  }

  /**
   * The document must pass the user's access filter, have a name field and match the id; a missing
   * document and a forbidden one both give NotFoundResponse.
   */
  private def fetch(user: UserDB.User, chainsetId: String): Task[GravityResponse] =
    URFilter.getAccessFilter(user) flatMap { filter =>
      val exists = CodexFilter.Exists("name")
      val withId = CodexFilter.Eq("_id", BsonString(chainsetId))
      ETLCollections.chainsetsCltnT flatMap { coll =>
        coll.findO(CodexFilter.And(filter, exists, withId)).firstOptionL map {
          case Some(doc) => GravityResponse.json(BsonToJsonString(doc))
          case None => NotFoundResponse
        }
      }
    }

  /**
   * Only name and chains are copied from the posted JSON, and lastModified is set to the
   * database's current timestamp. If either field is missing, the for-comprehension yields None
   * and nothing is written.
   */
  private def update(user: UserDB.User, chainsetId: String, json: Json): Task[GravityResponse] = {
    val newDoc = Document(json.noSpaces)

    val idFilter = CodexFilter.Eq("_id", BsonString(chainsetId))
    // Filtering on owner as well as id means a user who may read a chainset but does not own it
    // gets a 404 and a warning instead of saving.
    val ownerFilter = CodexFilter.Eq("owner", BsonString(user.id))

    val optUpdates = for {
      name <- newDoc.get[BsonValue]("name") map (v => CodexUpdate.Set("name", v))
      lastModified <- Some(CodexUpdate.CurrentTimestamp("lastModified"))
      chains <- newDoc.get[BsonValue]("chains") map (cs => CodexUpdate.Set("chains", cs))
    } yield CodexUpdate.Combine(name, lastModified, chains)

    optUpdates match {
      case Some(updates) =>
        ETLCollections.chainsetsCltnT flatMap { coll =>
          coll.updateOneT(CodexFilter.And(idFilter, ownerFilter), updates) map { reply =>
            // The matched count is checked, not the modified count, so saving unchanged content
            // still returns OK.
            if (reply.getMatchedCount == 1) OkResponse else {
              log.warn(s"Can't update chainset $chainsetId with owner ${user.id} (${user.name})")
              NotFoundResponse
            }
          }
        }
      case None => NotFoundResponseT
    }
  }
}

object ETLDesignerModule {
  /**
   * Holds the category name-to-class map read from config in buildNodeCategories.
   */
  final case class Categories(categories: Map[String, String])

  val core: List[ETLNodeCategory] = List(json.JsonCategory, result.ResultCategory)
}
