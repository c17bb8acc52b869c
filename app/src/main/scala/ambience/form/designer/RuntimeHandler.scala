/*
 * Serves the form runtime over HTTP: the handler maps URL patterns to functions that render HTML
 * pages, emit per-form JavaScript launchers and CSS, and pass submit, validate and launcher
 * requests to helper objects. Pages and launchers come from templates whose placeholders resolve
 * through a chain of lookups: values built from the request are tried first, then the i18n strings
 * or route lookup, then parameters. Every route after codeLoader.route is wrapped in
 * RouteHelper.withUser, so each handler gets the user. Form reads combine that user's access
 * filter with the form id. The companion's fetch loads a form document, can localize its items,
 * runs each item through ServerSideAugmenter and returns indented JSON.
 */
package ambience
package form
package designer

/* Elixir modules */
import com.alvator.arch.{ Clock, DataBytes, Elixir, LoggingHelper2 }
import com.alvator.arch.param.Template
import com.alvator.codex.CodexFilter
import com.alvator.gravity.{ ContentType, Gravity, GravityRequest, GravityResponse, GravityRoute, GravitySystem },
    com.alvator.gravity.GravityResponse.Text
import com.alvator.mongodb.RichMongoCollection
import com.alvator.webserver.I18N
/* Ambience modules */
import ambience.codex.URFilter
import ambience.framework.URFilter2
import ambience.gravity.GravityHelper
import ambience.module.{ ElxParameters, RouteHelper, UserDB }, UserDB.User
/* Ambience runtime modules */
import ambience.form.runtime.{ FormRuntimeModule, ProxyPrefix, I18NAugmenter, ServerSideAugmenter }

/* Third-party libraries */
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.parser.parse
import io.circe.syntax.given
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.{ BsonArray, BsonDocument, BsonString, BsonValue }
import org.mongodb.scala.bson.collection.immutable.Document
import org.bson.json.JsonWriterSettings
import org.mongodb.scala.model.Filters

/* Scala */
import scala.jdk.CollectionConverters.given

class RuntimeHandler(val module: FormRuntimeModule) extends LoggingHelper2:
  import RuntimeHandler.{ fetch => loadRuntimeDoc }
  import Gravity.{FormItem => _, *}, GravityHelper.*
  import module.codeLoader
  import module.webReply.buildHtml
  import module.projectConfig

  /**
   * Implicit, so Task operations in this class that need a Scheduler pick up Monix's global one.
   */
  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Each of these is lazy, so it is built on first use, after this handler has finished
   * constructing. The helpers below are also handed this handler.
   */
  lazy val formsCltn: RichMongoCollection = MongoHelper.formsCltn
  lazy val rtSubmit = RuntimeSubmit(this)
  lazy val rtValidate = RuntimeValidate(this)
  lazy val attachmentsHandler = AttachmentsHandler(this)

  /**
   * Picks one of three page templates from which ids are empty. The check runs on the raw strings,
   * before safeId. For example, formId "f1" with both workflow ids empty gives the index page, and
   * an empty formId always gives the not-found page. A None from buildHtml is left to callers,
   * which turn it into NotFoundResponse.
   */
  def buildRuntimeHtml(user: User, baseLevel: Int, formId: String, workflowId: String, workflowInstanceId: String, acceptLanguage: I18N.Language, json: Json): Option[GravityResponse] = {
    val constructorMap =
      Map(
        "formId"               -> safeId(formId),
        "base"                 -> List.fill(baseLevel)("..").mkString("/"),
        "workflowId"           -> safeId(workflowId),
        "workflowInstanceId"   -> safeId(workflowInstanceId),
        "proxyPrefix"          -> ProxyPrefix.value,
        "elx-form-content"     -> HtmlJsonEscaper(json),
        "elx-form-properties"  -> FormProperties.value
      )
    val paramMap = ElxParameters.lookup(projectConfig, user, RouteHelper.avatar, codeLoader, acceptLanguage)
    // Order sets precedence: a key found in constructorMap hides the same key in the i18n or
    // parameter lookups. Keys missing from all three stay undefined for buildHtml.
    val lookupMap = constructorMap.orElse(I18N.lookup(acceptLanguage)).orElse(paramMap)

    if (formId.isEmpty)
      buildNotFoundHtml(acceptLanguage, lookupMap)
    else if (workflowId.isEmpty && workflowInstanceId.isEmpty)
      buildIndexHtml(acceptLanguage, lookupMap)
    else
      buildRuntimeHtml(acceptLanguage, lookupMap)
  }

  /**
   * Three overloads differ only in the template path. Each wraps the rendered text as an HTML
   * response, or returns None when buildHtml yields none.
   */
  def buildIndexHtml(language: I18N.Language, lookup: PartialFunction[String,String]): Option[GravityResponse] =
    buildHtml("form-runtime/_index.html", language, lookup).map(GravityResponse.html)

  def buildRuntimeHtml(language: I18N.Language, lookup: PartialFunction[String,String]): Option[GravityResponse] =
    buildHtml("form-runtime/_runtime.html", language, lookup).map(GravityResponse.html)

  def buildNotFoundHtml(language: I18N.Language, lookup: PartialFunction[String,String]): Option[GravityResponse] =
    buildHtml("form-runtime/_not-found.html", language, lookup).map(GravityResponse.html)

  /**
   * Same lookup chain as the page builder, but with no base, form content or form properties, just
   * the two ids and the proxy prefix.
   */
  def buildCompleteHtml(user: User, formId: String, instanceId: String, acceptLanguage: I18N.Language): Option[GravityResponse] = {
    val constructorMap =
      Map(
        "formId"      -> safeId(formId),
        "instanceId"  -> safeId(instanceId),
        "proxyPrefix" -> ProxyPrefix.value
      )
    val paramMap = ElxParameters.lookup(projectConfig, user, RouteHelper.avatar, codeLoader, acceptLanguage)
    val lookupMap = constructorMap.orElse(I18N.lookup(acceptLanguage)).orElse(paramMap)

    buildCompleteHtml(acceptLanguage, lookupMap)
  }

  def buildCompleteHtml(language: I18N.Language, lookup: PartialFunction[String,String]): Option[GravityResponse] =
    buildHtml("form-runtime/_complete.html", language, lookup).map(GravityResponse.html)

  /**
   * Same placeholders as the completion page, rendered with the error template.
   */
  def buildErrorHtml(user: User, formId: String, instanceId: String, acceptLanguage: I18N.Language): Option[GravityResponse] = {
    val constructorMap =
      Map(
        "formId"      -> safeId(formId),
        "instanceId"  -> safeId(instanceId),
        "proxyPrefix" -> ProxyPrefix.value
      )
    val paramMap = ElxParameters.lookup(projectConfig, user, RouteHelper.avatar, codeLoader, acceptLanguage)
    val lookupMap = constructorMap.orElse(I18N.lookup(acceptLanguage)).orElse(paramMap)

    buildErrorHtml(acceptLanguage, lookupMap)
  }

  def buildErrorHtml(language: I18N.Language, lookup: PartialFunction[String,String]): Option[GravityResponse] =
    buildHtml("form-runtime/_error.html", language, lookup).map(GravityResponse.html)

  /**
   * Lazy, because routes is itself lazy and refers to handler methods defined further down.
   */
  lazy val runtimeRoute: Handler = GravitySystem.fromRoutes(routes)

  /**
   * Launcher script for the runtime page. The quoted ${formId} is filled from safeId, so it holds
   * only letters, digits and hyphens. ${i18n:ui,form} and ${elx-parameters} are not in any
   * launcher's extras map, so they resolve only through the RouteHelper.lookup fallback.
   */
  val JSLogicRuntime = Template(
    """
      elx = {};
      |elx.i18n = ${i18n:ui,form};
      |elx.parameters = ${elx-parameters};
      |elx.formContent = ${elx-form-content};
      |elx.formProperties = ${elx-form-properties};
      |elx.formId = "${formId}";
      |elx.workflows = [];
      |elx.form = { i18n: {} };
      |$(document).ready(function() { new FormRuntime("${formId}","${proxyPrefix}",""); } );
      |""".stripMargin
  )

  /**
   * Same setup as the runtime launcher without form content or properties. It starts FormSubmitted
   * with the instance id as third argument.
   */
  val JSLogicComplete = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,form};
      |elx.parameters = ${elx-parameters};
      |elx.formId = "${formId}";
      |elx.workflows = [];
      |elx.form = { i18n: {} };
      |$(document).ready(function() { new FormSubmitted("${formId}","${proxyPrefix}","${instanceId}"); } );
      |""".stripMargin
  )

  /**
   * Same as the completion script, except it starts FormError.
   */
  val JSLogicError = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,form};
      |elx.parameters = ${elx-parameters};
      |elx.formId = "${formId}";
      |elx.workflows = [];
      |elx.form = { i18n: {} };
      |$(document).ready(function() { new FormError("${formId}","${proxyPrefix}","${instanceId}"); } );
      |""".stripMargin
  )

  lazy val routes =
    List(
      codeLoader.route,
      GravityRoute.path(GET,  "*/index.html",                  RouteHelper.withUser(getIndexHtml)),
      GravityRoute.path(POST, "*/index.html",                  RouteHelper.withUser(postIndexHtml)),
      GravityRoute.path(GET,  "*/file",                        RouteHelper.withUser(getFile)),

      GravityRoute.pathOnly(GET, "*/elx-launcher.js",          RouteHelper.withUser(buildIndexLauncher)),
      GravityRoute.pathOnly(GET, "*/*/*/elx-launcher.js",      RouteHelper.withUser(buildRuntimeLauncher)),
      GravityRoute.pathOnly(GET, "*/*/elx-launcher-complete.js", RouteHelper.withUser(buildCompleteLauncher)),
      GravityRoute.pathOnly(GET, "*/*/elx-launcher-error.js", RouteHelper.withUser(buildErrorLauncher)),
      GravityRoute.pathOnly(GET, "elx-launcher.js",            RouteHelper.withUser(buildNotFoundLauncher)),

      GravityRoute.pathOnly(GET, "*/elx-scripts.js",           RouteHelper.withUser(buildScripts)),
      GravityRoute.pathOnly(GET, "*/elx-custom-runtime.css",   RouteHelper.withUser(buildCSS)),

      GravityRoute.path("*/*/complete.html",                   RouteHelper.withUser(getCompleteHtml)),
      GravityRoute.path("*/*/error.html",                      RouteHelper.withUser(getErrorHtml)),
      GravityRoute.path("*/*/create.html",                     RouteHelper.withUser(getCreateHtml)),
      GravityRoute.path("*/*/*/index.html",                    RouteHelper.withUser(getRuntimeHtml)),

      GravityRoute.path(GET,  "*/*/history",                   RouteHelper.withUser(getHistory)),
      GravityRoute.path(GET,  "*/*/public",                    RouteHelper.withUser(getPublic)),

      GravityRoute.path(POST, "form-launcher-info",            RouteHelper.withUser(postFormLauncherInfo)),
      GravityRoute.path(POST, "form-launcher-delete",          RouteHelper.withUser(postFormLauncherDelete)),
      GravityRoute.path(POST, "form-select-info",              RouteHelper.withUser(postFormSelectInfo)),

      GravityRoute.path(POST, "submit",                        RouteHelper.withUser(postSubmit)),
      GravityRoute.path(POST, "validate",                      RouteHelper.withUser(postValidate)),

      GravityRoute.pathPrefix("image",                         RouteHelper.withUser(attachmentsHandler.imageRoute)),
      GravityRoute.pathPrefix("attachments",                   RouteHelper.withUser(attachmentsHandler.attachmentsRoute)),
    )

  /**
   * A form's top-level index.html page at depth 2 ("../.."), with no workflow ids and an empty
   * JSON object as content.
   */
  def getIndexHtml(user: User): Handler = seg1 { formId => request =>
    Task(buildRuntimeHtml(
      user, 2, formId.value, "", "", I18N.getAcceptLanguage(request), Json.obj()
    ).getOrElse(NotFoundResponse))
  }

  /**
   * Same as the GET variant, but the request's JSON body becomes elx-form-content.
   */
  def postIndexHtml(user: User): Handler = seg1 { formId => withJsonBody { json => request =>
    Task(buildRuntimeHtml(
      user, 2, formId.value, "", "", I18N.getAcceptLanguage(request), json
    ).getOrElse(NotFoundResponse))
  }}

  /**
   * Returns the stored form document with runtimeMode true, so its items are localized for the
   * request's language before server-side augmentation.
   */
  def getFile(user: User): Handler = seg1 { formId => request =>
    val acceptLanguage = I18N.getAcceptLanguage(request)
    loadRuntimeDoc(user, acceptLanguage, formId.value, true)
  }

  /**
   * JavaScript twin of the index page. It supplies the same ids, base "../.." and empty content,
   * then fills JSLogicRuntime through the lifted lookup.
   */
  def buildIndexLauncher(user: User): Handler = seg1 { formId => request =>
    val extras = Map(
      "formId"              -> safeId(formId.value),
      "base"                -> List.fill(2)("..").mkString("/"),
      "proxyPrefix"         -> ProxyPrefix.value,
      "elx-form-content"    -> HtmlJsonEscaper(Json.obj()),
      "elx-form-properties" -> FormProperties.value
    )
    val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
    Task.now(GravityResponse.javascript(JSLogicRuntime.substitute(lookup.lift)))
  }

  /**
   * Workflow JSON is loaded only when both workflowId and workflowInstanceId are non-empty.
   * Otherwise, or when the loader returns None, the content is an empty object. Base is four
   * levels ("../../../..") to match the three-segment path.
   */
  def buildRuntimeLauncher(user: User): Handler = seg2 { (formId, workflowId) => seg1 { workflowInstanceId => request =>
    for
      optJson <- if workflowId.value.nonEmpty && workflowInstanceId.value.nonEmpty
                   then WorkflowIntegration.loadWorkflowJson(user, workflowId.value, workflowInstanceId.value)
                   else Task.now(Some(Json.obj()))
      extras  <- Task.now(Map(
                   "formId"              -> safeId(formId.value),
                   "workflowId"          -> safeId(workflowId.value),
                   "workflowInstanceId"  -> safeId(workflowInstanceId.value),
                   "base"                -> List.fill(4)("..").mkString("/"),
                   "proxyPrefix"         -> ProxyPrefix.value,
                   "elx-form-content"    -> HtmlJsonEscaper(optJson.getOrElse(Json.obj())),
                   "elx-form-properties" -> FormProperties.value
                 ))
      lookup  <- Task.now(extras orElse RouteHelper.lookup(codeLoader, user, request))
      result  <- Task.now(GravityResponse.javascript(JSLogicRuntime.substitute(lookup.lift)))
    yield result
  }}

  /**
   * Serves a launcher for the segment-free path, with an empty formId and four-level base. It uses
   * the same runtime script as the other launchers.
   */
  def buildNotFoundLauncher(user: User): Handler = request => {
    val extras = Map(
      "formId"              -> "",
      "base"                -> List.fill(4)("..").mkString("/"),
      "proxyPrefix"         -> ProxyPrefix.value,
      "elx-form-content"    -> HtmlJsonEscaper(Json.obj()),
      "elx-form-properties" -> FormProperties.value
    )
    val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
    Task.now(GravityResponse.javascript(JSLogicRuntime.substitute(lookup.lift)))
  }

  /**
   * Builds the completion script for formId/instanceId. Both ids pass through safeId before
   * substitution.
   */
  def buildCompleteLauncher(user: User): Handler = seg2 { (formId, instanceId) => request =>
    val extras = Map(
      "formId"      -> safeId(formId.value),
      "proxyPrefix" -> ProxyPrefix.value,
      "instanceId"  -> safeId(instanceId.value)
    )
    val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
    Task.now(GravityResponse.javascript(JSLogicComplete.substitute(lookup.lift)))
  }

  /**
   * Same as the completion launcher, filled into the error script.
   */
  def buildErrorLauncher(user: User): Handler = seg2 { (formId, instanceId) => request =>
    val extras = Map(
      "formId"      -> safeId(formId.value),
      "proxyPrefix" -> ProxyPrefix.value,
      "instanceId"  -> safeId(instanceId.value)
    )
    val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
    Task.now(GravityResponse.javascript(JSLogicError.substitute(lookup.lift)))
  }

  /**
   * When the form is missing or not visible to the user, it still answers with JavaScript, a
   * console message, rather than a not-found response. Otherwise the script text comes from
   * JSExtractor.
   */
  def buildScripts(user: User): Handler = seg1 { formId => _ =>
    for
      optForm  <- getForm(user, formId.value)
      response <- optForm match
        case Some(form) => JSExtractor(user, form).map(s => GravityResponse.javascript(s.content))
        case None       => Task.now(GravityResponse.javascript("console.log(\"No scripts available\");"))
    yield response
  }

  /**
   * Like buildScripts, this returns a stylesheet either way: extracted CSS, or a comment-only
   * body. The content type is text/css with utf-8.
   */
  def buildCSS(user: User): Handler = seg1 { formId => _ =>
    for
      optForm <- getForm(user, formId.value)
      body    <- optForm match
        case Some(form) => CSSExtractor(user, form).map(s => DataBytes(s.content))
        case None       => Task.now(DataBytes("/* no styles */"))
    yield GravityResponse(headers = Headers(ContentType("text/css", Some("utf-8")).asHeader), body = body)
  }

  /**
   * Finds a form by exact _id, limited by URFilter's access filter for the user. At most the first
   * match is returned.
   */
  def getForm(user: User, formId: String): Task[Option[Document]] =
    val filter = CodexFilter.And(URFilter.accessFilter(user), CodexFilter.Eq("_id", BsonString(formId)))
    for
      cltn  <- Collections.formsT
      opt   <- cltn.findO(filter).firstOptionL
    yield opt

  def getCompleteHtml(user: User): Handler = seg2 { (formId, instanceId) => request =>
    Task(buildCompleteHtml(
      user, formId.value, instanceId.value, I18N.getAcceptLanguage(request)
    ).getOrElse(NotFoundResponse))
  }

  def getErrorHtml(user: User): Handler = seg2 { (formId, instanceId) => request =>
    Task(buildErrorHtml(
      user, formId.value, instanceId.value, I18N.getAcceptLanguage(request)
    ).getOrElse(NotFoundResponse))
  }

  /**
   * All request parameters go to WorkflowIntegration.createWorkflow. A None result becomes
   * NotFoundResponse.
   */
  def getCreateHtml(user: User): Handler = seg2 { (formId, workflowId) => request =>
    val params = request.parameters.map
    WorkflowIntegration.createWorkflow(this, user, formId.value, workflowId.value, params).map {
      _.getOrElse(NotFoundResponse)
    }
  }

  /**
   * Page depth is 4 here, matching the launcher's four-level base for the same three-segment path.
   */
  def getRuntimeHtml(user: User): Handler = seg2 { (formId, workflowId) => seg1 { workflowInstanceId => request =>
      val req = WorkflowIntegration.Request(
        user, formId.value, workflowId.value, workflowInstanceId.value, I18N.getAcceptLanguage(request)
      )
      WorkflowIntegration.buildWorkflowForm(this, 4, req).map(_.getOrElse(NotFoundResponse))
  }}

  /**
   * Here the two segments are workflowId and instanceId, not formId, so the request carries an
   * empty formId.
   */
  def getHistory(user: User): Handler = seg2 { (workflowId, workflowInstanceId) => request =>
    val req = WorkflowIntegration.Request(
      user, "", workflowId.value, workflowInstanceId.value, I18N.getAcceptLanguage(request)
    )
    WorkflowIntegration.getHistory(this, req)
  }

  /**
   * A Left from loadPublic is logged as a warning and answered with BadRequestResponse. A Right is
   * returned as JSON.
   */
  def getPublic(user: User): Handler = seg2 { (workflowId, workflowInstanceId) => _ =>
    WorkflowIntegration.loadPublic(user, workflowId.value, workflowInstanceId.value).map {
      case Right(json) => jsonResponse(json)
      case Left(err)   => log.warn("Loading elxPublic: "+err); BadRequestResponse
    }
  }

  /**
   * Decodes the body into FormLauncherRequest with circe's derived decoder. On failure it logs
   * user, body and decode error and answers 400.
   */
  def postFormLauncherInfo(user: User): Handler = withJsonBody { json => _ =>
    json.as[FormLauncherRequest] match
      case Right(req) =>
        FormLauncherHelper(user, req).map { list =>
          jsonResponse(list.asJson)
        }
      case Left(err) =>
        log.error("postFormLauncherInfo: "+user.name+" "+json+": "+err)
        BadRequestResponseT
  }

  /**
   * Same decode-or-400 flow; the deleter's JSON result is returned as is.
   */
  def postFormLauncherDelete(user: User): Handler = withJsonBody { json => _ =>
    json.as[FormLauncherDeleteRequest] match
      case Right(req) =>
        FormLauncherDeleter(user, req)
          .map(jsonResponse)
      case Left(err) =>
        log.error("postFormLauncherDelete: "+user.name+" "+json+": "+err)
        BadRequestResponseT
  }

  /**
   * Same decode-or-400 flow as the launcher info endpoint, for FormSelectRequest.
   */
  def postFormSelectInfo(user: User): Handler = withJsonBody { json => _ =>
    json.as[FormSelectRequest] match
      case Right(req) =>
        FormSelectHelper(user, req).map { list =>
          jsonResponse(list.asJson)
        }
      case Left(err) =>
        log.error("postFormSelectInfo: "+user.name+" "+json+": "+err)
        BadRequestResponseT
  }

  /**
   * The three ids are mandatory form fields. The Either comprehension stops at the first missing
   * one, so a request lacking both workflow ids reports only "Missing parameter 'elx.workflowId'".
   * Validator chain fields stay optional. Query string and Referer default to "".
   */
  def postSubmit(user: User): Handler = request =>
    val fixed: Either[String,(String,String,String)] =
      for
        formId             <- getMandatoryParameter(request, "elx.formId")
        workflowId         <- getMandatoryParameter(request, "elx.workflowId")
        workflowInstanceId <- getMandatoryParameter(request, "elx.workflowInstanceId")
      yield
        (formId, workflowId, workflowInstanceId)

    fixed match
      case Right((formId, workflowId, workflowInstanceId)) =>
        val acceptLanguage = I18N.getAcceptLanguage(request)
        val validatorChainSet = request.formParameter("elx.validatorChainSet")
        val validatorChain = request.formParameter("elx.validatorChain")
        val queryString = request.formParameter("elx.queryString").getOrElse("")
        val referer = request.headers.get("Referer").getOrElse("")
        val submitInfo = SubmitInfo(
          formId, workflowId, workflowInstanceId, validatorChainSet, validatorChain, queryString, referer, acceptLanguage
        )
        rtSubmit.handleSubmit(user, submitInfo, request.formItems)
      case Left(msg) =>
        BadRequestResponseT(msg)

  /**
   * Absent and present-but-empty are treated differently: only an absent field is rejected, so an
   * empty string passes as Right("").
   */
  def getMandatoryParameter(request: GravityRequest, field: String): Either[String,String] =
    request.formParameter(field) match
      case Some(value) => Right(value)
      case None        => Left("Missing parameter '"+field+"'")

  /**
   * Mirrors postSubmit, except the query string in SubmitInfo is always "" and the call goes to
   * handleValidate.
   */
  def postValidate(user: User): Handler = request =>
    val fixed: Either[String,(String,String,String)] =
      for
        formId             <- getMandatoryParameter(request, "elx.formId")
        workflowId         <- getMandatoryParameter(request, "elx.workflowId")
        workflowInstanceId <- getMandatoryParameter(request, "elx.workflowInstanceId")
      yield
        (formId, workflowId, workflowInstanceId)

    fixed match
      case Right((formId, workflowId, workflowInstanceId)) =>
        val acceptLanguage = I18N.getAcceptLanguage(request)
        val validatorChainSet = request.formParameter("elx.validatorChainSet")
        val validatorChain = request.formParameter("elx.validatorChain")
        val referer = request.headers.get("Referer").getOrElse("")
        val submitInfo = SubmitInfo(
          formId, workflowId, workflowInstanceId, validatorChainSet, validatorChain, "", referer, acceptLanguage
        )
        rtValidate.handleValidate(user, submitInfo, request.formItems)
      case Left(msg) =>
        BadRequestResponseT(msg)

  /**
   * Like getForm but built on URFilter2's Task-produced filter and the Mongo Filters API over
   * formsCltn.
   */
  def loadFormDoc(user: User, formId: String): Task[Option[Document]] = for
    filter   <- URFilter2.getAccessFilter(user)
    optDoc   <- formsCltn.findO(
                  Filters.and(
                    filter,
                    Filters.eq("_id", BsonString(formId))
                  )
                ).firstOptionL
  yield
    optDoc

  /**
   * A document without an "items" array yields Nil. Entries that are not documents, or whose JSON
   * fails to parse or convert, are dropped silently.
   */
  def buildFormItems(doc: Document): List[FormItem] =
    doc.get[BsonArray]("items") match
      case Some(array) => array.getValues.asScala.toList.flatMap(buildFormItem)
      case None        => Nil

  /**
   * Converts by round-tripping through JSON text: BSON document to JSON string, to circe Json, to
   * FormItem.fromJson.
   */
  def buildFormItem(v: BsonValue): Option[FormItem] = v match
    case doc: BsonDocument => parse(doc.toJson()).toOption.flatMap(FormItem.fromJson)
    case _                 => None

  /**
   * Keeps only letters, digits and '-', so "form_01/../x" becomes "form01x". Char.isLetterOrDigit
   * also accepts non-ASCII letters.
   */
  def safeId(s: String): String =
    s.filter(ch => ch.isLetterOrDigit || ch=='-')

  def jsonResponse(json: Json): GravityResponse =
    GravityResponse.json(json)

object RuntimeHandler extends LoggingHelper2:
  import Gravity.*

  lazy val clock = Elixir.get[Clock]
  val PlainText: String = Text.value

  object Part:
    /**
     * Builds a text part with no filename, the plain-text content type and the value's UTF-8
     * bytes.
     */
    def apply(name: String, value: String): Part =
      Part(name, None, PlainText, value.getBytes("UTF-8"))

  final case class Part(name: String, optFilename: Option[String], contentType: String, bytes: Array[Byte]):
    /**
     * Decodes the bytes as UTF-8, the inverse of the helper constructor above.
     */
    def text = String(bytes, "UTF-8")

  /**
   * Sealed, so a match over SimplePart, FilePart and MultiPart is checked for exhaustiveness. Each
   * subtype narrows value to a string, document or array.
   */
  sealed trait ProcessedPart extends Product with Serializable:
    def name: String
    def value: BsonValue

  final case class SimplePart(name: String, value: BsonString) extends ProcessedPart
  final case class FilePart(name: String, value: BsonDocument) extends ProcessedPart
  final case class MultiPart(name: String, value: BsonArray)   extends ProcessedPart

  /**
   * Besides the access filter and id, the query requires a "name" field, so stored documents
   * without one answer NotFoundResponseT. Found documents are augmented and written as indented
   * JSON.
   */
  def fetch(user: User, acceptLanguage: I18N.Language, formId: String, runtimeMode: Boolean): Task[GravityResponse] = for
    filter  <- URFilter2.getAccessFilter(user)
    _        = log.info("fetching "+formId+" "+acceptLanguage+" for "+user.name)
    withId   = Filters.eq("_id", BsonString(formId))
    exists   = Filters.exists("name")
    stored  <- MongoHelper.formsCltn.findO(
                 Filters.and(filter, withId, exists)
               ).firstOptionL
    response<- stored match
                 case Some(storedDoc) => augment(acceptLanguage, storedDoc, runtimeMode).map { doc =>
                   val settings = JsonWriterSettings.builder().indent(true).build()
                   GravityResponse.json(doc.toJson(settings))
                 }
                 case None            => NotFoundResponseT
  yield
    response

  /**
   * A document without an "items" array is returned unchanged. Otherwise items are localized
   * first, only in runtime mode, then each item is augmented, and the array is replaced with the
   * result.
   */
  def augment(acceptLanguage: I18N.Language, storedDoc: Document, runtimeMode: Boolean): Task[Document] = {
    // add in information from the server that the form itself may need

    storedDoc.get[BsonArray]("items").map(_.getValues.asScala.toList).map { items =>
      for
        newItems    <- if runtimeMode then handleI18N(acceptLanguage, items)
                       else                Task.now(items)
        // Task.sequence keeps item order and runs the augmentations one after another.
        updatedItems<- Task.sequence(newItems.map(augmentValue))
      yield
        storedDoc.updated("items" -> updatedItems)
    }.getOrElse(Task.now(storedDoc))
  }

  /**
   * Only document items go through ServerSideAugmenter; other BSON values pass through as they
   * are.
   */
  def augmentValue(bv: BsonValue): Task[BsonValue] = bv match
    case doc: BsonDocument => ServerSideAugmenter.run(doc)
    case _                 => Task.now(bv)

  /**
   * Reads the i18n names from the first item, treated as the root document. A missing name becomes
   * "". An empty list or a non-document first item returns the items unchanged without loading any
   * i18n.
   */
  def handleI18N(acceptLanguage: I18N.Language, items: List[BsonValue]): Task[List[BsonValue]] =
    items.headOption match
      case Some(rootDoc: BsonDocument) =>
        val root = Document(rootDoc)
        val baseI18N = root.get[BsonString]("baseI18N").map(_.getValue).getOrElse("")
        val customI18N = root.get[BsonString]("customI18N").map(_.getValue).getOrElse("")
        I18NIntegration.loadI18N(acceptLanguage, baseI18N, customI18N).map { i18n =>
          I18NAugmenter.run(i18n, items)
        }
      case _                             => Task(items)
