/*
 * Serves the ad hoc report designer: it registers HTTP routes, decodes JSON bodies, calls the
 * report store and the predefine and derivative managers, and maps their Either results to
 * responses, with a Left becoming a 400 carrying its message. Page and launcher requests take the
 * report id from the first path segment, and the index page is served only after a permission
 * query on the AdHocReport collection. Report generation chains stream processing, a schema lookup
 * and rendering in EitherT, so the first Left stops the chain. Every route except the code
 * loader's is wrapped so its handler receives the current User.
 */
package ambience
package adhocreport

import adhocreport.`export`.ExportRoute
import adhocreport.manager.derivative.{DeleteDerivative, Derivative, UpdateDerivative}
import adhocreport.manager.predefine.Predefine
import adhocreport.manager.SortFieldHelper
import adhocreport.report.db.{AdhocReportDB, SettingSaver}
import adhocreport.report.render.ReportRenderer
import adhocreport.report.stream.StreamProcessor
import adhocreport.resolvejson.AdhocReportJson
import framework.URFilter2._
import module.UserDB.User
import module.{Module, PrivilegeSupplier, ProjectConfig, RouteHelper}

import cats.data.EitherT

import com.alvator.arch.param.Template
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity._
import ambience.gravity.GravityHelper._
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import ambience.gravity.GravityHelper
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import com.alvator.vdom.{HtmlBuilder, VNode}
import com.alvator.webserver.{CodeLoader, DefaultCodeLoader, WebReply}
import io.circe._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.model.{Filters, Projections}

import java.io.File

/**
 * runStream, called from generateReportT, comes from the StreamProcessor mixin, and mongoDB is
 * exposed as a val.
 */
class AdHocReportModule(projectConfig: ProjectConfig, webReply: WebReply, val mongoDB: MongoDB) extends Module, PrivilegeSupplier, LoggingHelper2, StreamProcessor, SettingSaver:
  import Model.*
  import BlankNullEntity.jsonUCodeToJson
  import AdHocReportModule.AdhocReportContext

  /**
   * Passed to every RouteHelper.withModUser wrapper and used to build the privilege name, giving
   * "mod-adhoc-report-edit".
   */
  val id: String = "adhoc-report"
  val name: String = "Ad Hoc Report"
  val url: String = ""

  /* Mongo */
  lazy val cltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("AdHocReport"))

  /**
   * Read from configuration on first use and copied into each AdhocReportContext built by
   * buildAdhocReportContext.
   */
  lazy val LimitRecords: Int = projectConfig.pc.getInt("adhoc-report.limit.recordLimit")

  /* Routes: REST Service */
  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /* Routes */
  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options:
    override def WebScript: String = "js/elx-adhoc-report-client-fastopt.js"
    override def WebRootDir: File = projectConfig.WebRootDir
  lazy val codeLoader: DefaultCodeLoader = new DefaultCodeLoader(codeLoaderOptions)

  /**
   * buildLauncher fills reportId and config from its own map, and RouteHelper.lookup resolves the
   * other placeholders.
   */
  val JSLogic = Template:
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,adhoc-report};
      |elx.parameters = ${elx-parameters};
      |elx.config = ${config};
      |$(document).ready(function() { new JSDesigner(${reportId}); } );
      |""".stripMargin

  /**
   * The catch-all GravityRoute.all comes last, after the fixed prefixes and the code loader route,
   * and hands any other path to segHandler.
   */
  lazy val routes: List[GravityRoute] = List(
      GravityRoute.pathPrefix(GET ,"data"              , RouteHelper.withModUser(id, getData)),
      GravityRoute.pathPrefix(POST,"save"              , RouteHelper.withModUser(id,  postSave)),
      GravityRoute.pathPrefix(POST,"report"            , RouteHelper.withModUser(id,  postReport)),
      GravityRoute.pathPrefix(POST,"add-pre-define"    , RouteHelper.withModUser(id,  addPredefine)),
      GravityRoute.pathPrefix(POST,"delete-pre-define" , RouteHelper.withModUser(id,  deletePredefine)),
      GravityRoute.pathPrefix(POST,"update-pre-define" , RouteHelper.withModUser(id,  updatePredefine)),
      GravityRoute.pathPrefix(POST,"add-derivative"    , RouteHelper.withModUser(id,  addDerivative)),
      GravityRoute.pathPrefix(POST,"update-derivative" , RouteHelper.withModUser(id,  updateDerivative)),
      GravityRoute.pathPrefix(POST,"delete-derivative" , RouteHelper.withModUser(id,  deleteDerivative)),
      GravityRoute.pathPrefix(GET ,"schema"            , RouteHelper.withModUser(id, user => SchemaRoute.route(user))),
      GravityRoute.pathPrefix(POST,"export"            , RouteHelper.withModUser(id, ExportRoute.route)),
      codeLoader.route,
      GravityRoute.all(RouteHelper.withModUser(id, segHandler))
  )

  /**
   * The first path segment is taken as the report id, so "abc/index.html" builds segRoutes(user,
   * "abc").
   */
  def segHandler(user: User): Handler =
    GravityHelper.seg1: segment =>
      GravitySystem.fromRoutes(segRoutes(user, segment.value))

  def segRoutes(user: User, reportId: String): List[GravityRoute] =
    List(
      GravityRoute.path(GET, "index.html", buildIndexHtml(user, reportId)),
      GravityRoute.pathOnly(GET, "elx-launcher.js", buildLauncher(user, reportId))
    )

  /**
   * The extras map is consulted before RouteHelper.lookup. The reportId is JSON-encoded, so r1
   * becomes "r1" with quotes and forms a valid string argument to new JSDesigner(...). Config is
   * pretty-printed JSON, and lift turns the combined partial function into an Option lookup for
   * the template.
   */
  def buildLauncher(user: User, reportId: String): Handler = request =>
    import io.circe.generic.auto._

    val config = Config(projectConfig).asJson.spaces2

    val extras = Map("reportId" -> Json.fromString(reportId).noSpaces, "config" -> config)
    val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)

    Task.now(GravityResponse.javascript(JSLogic.substitute(lookup.lift)))

  /**
   * A denied user gets the same not-found response as a missing report, and the denial is logged
   * with the user's name.
   */
  def buildIndexHtml(user: User, reportId: String): Handler = request =>
    val extras = Map("reportId" -> reportId)
    permissionLoadIndexPage(user, reportId).flatMap:
      case true =>
        RouteHelper.buildIndexHtml(codeLoader, id, extras, user)(request)
      case false =>
        log.info(s"Permission for ${user.name} to access reportId $reportId denied")
        NotFoundResponseT

  /** == Service Methods ==
   */
  def getData(user: User): Handler = GravityHelper.seg1: uuid =>
    // The request is ignored; only the uuid segment drives the lookup.
    _ =>
      getAdhocReportData(user, uuid.value)

  /**
   * Decoding uses circe's derived decoder, and any decode failure becomes a 400 with a fixed
   * message that drops the decoder's error detail.
   */
  def postSave(user: User): Handler = GravityHelper.seg1: uuid =>
    withJsonBody: json =>
      _ =>
        import io.circe.generic.auto._

        json.as[AdhocReport] match
          case Right(adhocReport) =>
            handleSave(user, uuid.value, adhocReport)
          case Left(_) =>
            BadRequestResponseT("Can't parse Json as AdhocReport")

  /**
   * Here the path segment is a dataset id, not a report id.
   */
  def postReport(user: User): Handler = GravityHelper.seg1: dataset =>
    withJsonBody: json =>
      _ =>
        json.as[ReportRequest] match
          case Right(reportRequest) =>
            val context = buildAdhocReportContext(user, dataset.value, reportRequest)
            handleReportGenerator(context)
          case Left(_) =>
            BadRequestResponseT("Can't parse Json as ReportRequest")

  def buildAdhocReportContext(
      user: User,
      dataset: String,
      reportRequest: ReportRequest
  ): AdhocReportContext =
    // Only the drill-down path values are converted with jsonUCodeToJson; the other request fields
    // are copied unchanged.
    val values = reportRequest.drillDownPath.values.map(jsonUCodeToJson)
    val request = reportRequest.copy(drillDownPath = Path(values))
    AdhocReportContext(user, dataset, request, LimitRecords)

  /**
   * The user is not passed on; only the report id and the body reach the predefine and derivative
   * handlers.
   */
  def addPredefine(user: User): Handler = GravityHelper.seg1: reportId =>
    withJsonBody: json =>
      _ =>
        handleAddPredefine(reportId.value, json)

  def deletePredefine(user: User): Handler = GravityHelper.seg1: reportId =>
    withJsonBody: json =>
      _ =>
        handleDeletePredefine(reportId.value, json)

  def updatePredefine(user: User): Handler = GravityHelper.seg1: reportId =>
    withJsonBody: json =>
      _ =>
        handleUpdatePredefine(reportId.value, json)

  def addDerivative(user: User): Handler = GravityHelper.seg1: reportId =>
    withJsonBody: json =>
      _ =>
        handleAddDerivative(reportId.value, json)

  def updateDerivative(user: User): Handler = GravityHelper.seg1: reportId =>
    withJsonBody: json =>
      _ =>
        handleUpdateDerivative(reportId.value, json)

  def deleteDerivative(user: User): Handler = GravityHelper.seg1: reportId =>
    withJsonBody: json =>
      _ =>
        handleDeleteDerivative(reportId.value, json)

  /**
   * A missing report gives 404; otherwise sort fields are fetched and then combined with the
   * report into the JSON reply inside a Task.
   */
  def getAdhocReportData(user: User, uuid: String): Task[GravityResponse] =
    AdhocReportDB.getData(user, uuid).flatMap:
      case Some(adhocReport) =>
        SortFieldHelper.getSortFields(user, adhocReport).flatMap: sortFields =>
          for res <- Task {
              val json = AdhocReportJson(adhocReport, sortFields)
              GravityResponse.json(json) }
          yield res
      case None =>
        NotFoundResponseT

  /**
   * Success answers with a default empty response, and a Left message becomes a 400.
   */
  def handleSave(user: User, id: String, adhocReport: AdhocReport): Task[GravityResponse] =
    AdhocReportDB.save(user, id, adhocReport).map:
      case Right(_) => GravityResponse()
      case Left(msg) => BadRequestResponse(msg)

  /**
   * The rendered node tree is serialised as pretty-printed HTML.
   */
  def handleReportGenerator(cxt: AdhocReportContext): Task[GravityResponse] =
    generateReportT(cxt).map:
      case Right(vNode)   => GravityResponse.html(HtmlBuilder(vNode, pretty = true))
      case Left(err)      => BadRequestResponse(err.msg)

  def handleAddPredefine(reportId: String, json: Json): Task[GravityResponse] =
    manager.predefine.Predefine.addPredefine(reportId, json).map:
      case Right(_) => GravityResponse()
      case Left(err) => BadRequestResponse(err.msg)

  /**
   * On success the body is the deleted entry's index as plain text.
   */
  def handleDeletePredefine(reportId: String, predefine: Json): Task[GravityResponse] =
    manager.predefine.Predefine.deletePredefine(reportId, predefine).map:
      case Right(deleteIdx) => GravityResponse.text(String.valueOf(deleteIdx))
      case Left(err)        => BadRequestResponse(err.msg)

  def handleUpdatePredefine(reportId: String, json: Json): Task[GravityResponse] =
    manager.predefine.Predefine.updatePredefine(reportId, json).map:
      case Right(_)  => GravityResponse()
      case Left(err) => BadRequestResponse(err.msg)

  def handleAddDerivative(reportId: String, json: Json): Task[GravityResponse] =
    manager.derivative.Derivative.addDerivative(reportId, json).map:
      case Right(_) => GravityResponse()
      case Left(err) => BadRequestResponse(err.msg)

  def handleUpdateDerivative(reportId: String, json: Json): Task[GravityResponse] =
    UpdateDerivative.updateExistingDerivative(reportId, json).map:
      case Right(_) => GravityResponse()
      case Left(err) => BadRequestResponse(err.msg)

  def handleDeleteDerivative(reportId: String, json: Json): Task[GravityResponse] =
    DeleteDerivative.deleteDerivative(reportId, json).map:
      case Right(_) => GravityResponse()
      case Left(err) => BadRequestResponse(err.msg)

  /**
   * Wraps the filename in an attachment Content-Disposition header.
   */
  def headers(filename: String): Headers =
    Headers(ContentDisposition.attachment(filename))

  /**
   * The report must match the id, have enabled set to true, have a name field, and satisfy the
   * user's access filter; only _id is projected, and a found document means true.
   */
  def permissionLoadIndexPage(user: User, adhocId: String): Task[Boolean] =
    given User = user
    getAccessFilter(user).flatMap: allowed =>
      val withId = Filters.eq("_id", BsonString(adhocId))
      val enabled = Filters.eq("enabled", BsonBoolean(true))
      val nameExists = Filters.exists("name")

      val filter = Filters.and(withId, enabled, nameExists, allowed)
      cltn.findO(filter, FindOptions.projections(Projections.include("_id"))).firstOptionL
        .map(_.isDefined)

  /**
   * Declares a single privilege, named from id as "mod-adhoc-report-edit".
   */
  override def requiredPrivileges: List[PrivilegeSupplier.Privilege] =
    PrivilegeSupplier.Privilege("mod-" + id + "-edit", "Allowed to edit Ad Hoc Report") :: Nil

  /**
   * Steps run in order: log, run the stream, log the count, look up the schema, then render. Any
   * Left short-circuits the rest.
   */
  def generateReportT(cxt: AdhocReportContext): Task[Either[LogMessage, VNode]] =
    def buildReportResultT(): EitherT[Task, LogMessage, VNode] = for
      _ <- logT(s"Received report request. UUID: ${cxt.request.uuid}")
      // The count returned by runStream is only logged.
      count <- EitherT(runStream(cxt))
      _ <- logT(s"Records Inserted: $count")
      // The schema lookup is lifted with Right, so a missing dataset shows up as None here rather
      // than as a Left.
      schemaOpt <- EitherT(SchemaRoute.getSchema(cxt.user, cxt.datasetId).map(Right(_)))
      report <- EitherT[Task, LogMessage, VNode](
        schemaOpt match
          case Some(schema) =>
            ReportRenderer.buildReport(cxt, schema)
          case None =>
            Task(
              Left(
                LogMessage
                  .Error(s"Unable to build report. Dataset not found: ${cxt.datasetId}")
              )
            )
      )
    yield report

    // Unwraps the EitherT to the Task of Either that handleReportGenerator maps to a response.
    buildReportResultT().value

object AdHocReportModule:
  /**
   * Carries the user, dataset id, normalised request and record limit into runStream and
   * ReportRenderer.buildReport.
   */
  final case class AdhocReportContext(
    user: User,
    datasetId: String,
    request: Model.ReportRequest,
    limitRecords: Int
  )
