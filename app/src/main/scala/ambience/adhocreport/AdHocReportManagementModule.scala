/*
 * The module plugs the ad hoc report screens into Gravity routing. It serves the index page and
 * launcher script, upload endpoints, dataset and schema lookups, report fetches, report creation
 * and bulk operations, and passes anything else to a per-user document route. postAdd parses the
 * request body, then prepareNewAdhocReport does one of two things: it fills a blank template with
 * fields taken from the dataset schema, or it copies an existing report with name, owner and
 * workgroups replaced. The result is saved through docRoute. The manager, routes and code loader
 * are lazy, so each is built on first use.
 */
package ambience.adhocreport

import java.io.File

import ambience.adhocreport.manager.{AdHocReportManager, SortFieldHelper}
import ambience.adhocreport.resolvejson.AdhocReportJson
import ambience.api.Datasets
import ambience.codex.BulkRoute
import ambience.framework.{ElxFrameJs, UUIDDocumentRoute2}
import ambience.gravity.GravityHelper._
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.RouteHelper._
import ambience.module.UserDB.User
import ambience.module.{Module, PrivilegeSupplier, ProjectConfig}
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.param.Template
import com.alvator.codex.CodexDB
import com.alvator.coredata.Data
import com.alvator.coredata.Data.Field
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.JsonAction
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.{CodeLoader, DefaultCodeLoader, WebReply}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler

/**
  * Module serving the Ad Hoc Reports UI and its routes.
  */
class AdHocReportManagementModule(
    projectConfig: ProjectConfig,
    val mongoDB: MongoDB,
    val auditAppender: AuditAppender,
    webReply: WebReply,
    codexDB: CodexDB
) extends Module with PrivilegeSupplier with LoggingHelper2 {

  val id = "adhoc-reports"
  val name = "Ad Hoc Reports"
  val url = id + "/index.html"

  /**
   * The implicit global scheduler runs the Monix Tasks created by this module's handlers.
   */
  implicit val exeCxt: Scheduler = Scheduler.global

  val workgroupSupport = new WorkgroupSupport(this)

  /**
   * ElxFrameJs takes this template, the code loader and the user to produce elx-launcher.js, and
   * the generated script starts JSLauncher once the page is ready.
   */
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,adhoc-report};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

  lazy val adhocReportManager = new AdHocReportManager(this)

  /**
   * postData is overridden so a posted body is saved whole through save, and a body that is not
   * valid JSON gets a bad request response instead.
   */
  lazy val docRoute: UUIDDocumentRoute2 = new UUIDDocumentRoute2(adhocReportManager, "mod-adhoc-reports-edit") {
    // Post the full document
    override def postData(user: User, request: GravityRequest): Task[GravityResponse] =
      jsonT(request).flatMap {
        case Some(json) => save(user, json)
        case None => BadRequestResponseT("Invalid json")
      }
  }

  lazy val bulkRoute: BulkRoute = {

    // Bulk operations act directly on the codex collection named AdHocReport.
    new BulkRoute("adhoc-reports", codexDB.getCodexCollection("AdHocReport"))
  }

  lazy val codeLoaderOptions = new CodeLoader.Options {
    override def WebScript: String = "js/elx-adhoc-report-client-fastopt.js"

    override def WebRootDir: File = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = Component(id, "main")

  /**
   * The privilege name is built from id, so it reads "mod-adhoc-reports-edit", the same string
   * given to docRoute.
   */
  override def requiredPrivileges: List[Privilege] = List(
    Privilege("mod-" + id + "-edit", "Allowed to edit Ad Hoc Report metadata (eg. role access)")
  )

  lazy val route: Gravity.Handler = GravitySystem.fromRoutes(routes)

  lazy val routes = List[GravityRoute](
    GravityRoute.path("index.html", withModUser(id) { user =>
      buildIndexHtml(codeLoader, id, user)
    }),
    // Javascript model
    GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id) { user =>
      ElxFrameJs(codeLoader, JSLogic, user)
    }),

    GravityRoute.pathOnly(POST, "upload", withModUser(id) { user => UploadHandler.postUpload(user) }),
    GravityRoute.pathOnly(POST, "upload-zip", withModUser(id) { user => UploadHandler.postUploadZip(user) }),

    GravityRoute.pathOnly(GET, "*/datasets", withModUser(id) { getDatasets }),
    GravityRoute.pathOnly(GET, "datasets", withModUser(id) { getDatasetsForWorkgroup }),
    GravityRoute.pathPrefix(GET, "schema", withModUser(id) { SchemaRoute.route }),
    GravityRoute.pathPrefix(GET, "report", withModUser(id) { getReport }),
    GravityRoute.path(POST, "add", withModUser(id) { postAdd }),

    GravityRoute.pathPrefix("bulk", bulkRoute.handler),

    codeLoader.route,
    GravityRoute.all {
      // Every request not matched above is handled by the document route, bound to the
      // authenticated module user.
      withModUser(id) { user => docRoute.route(user).handler }
    }
  )

  /**
   * seg1 supplies the next path segment as the report uuid. For a found report, the sort fields
   * are resolved first and then combined with the report into one JSON reply; an unknown uuid
   * gives not found.
   */
  def getReport(user: User): Gravity.Handler = seg1 { uuid => request =>
    adhocReportManager.get(user, uuid.value).flatMap {
      case Some(adhocReport) =>
        for {
          sortFields <- SortFieldHelper.getSortFields(user, adhocReport)
          res <- Task(GravityResponse.json(AdhocReportJson(
            adhocReport,
            sortFields
          )))
        } yield res
      case None => NotFoundResponseT
    }
  }

  def postAdd(user: User): Handler = withJsonBody { json => request =>
    // name, copyFrom and dataset must all be present strings, or params becomes None and the
    // request is rejected. workgroups is wrapped in Some, so a missing or non-array value becomes
    // Nil instead of failing. For example, {"name":"A","copyFrom":"","dataset":"sales"} yields
    // workgroups Nil.
    val params = for {
      name <- json.hcursor.downField("name").as[String].toOption.map(AdhocReportName)
      copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(AdHocReportId)
      workgroups <- Some(json.hcursor.downField("workgroups").as[List[Json]].toOption.getOrElse(Nil))
      dataset <- json.hcursor.downField("dataset").as[String].toOption
    } yield (name, copyFrom, dataset, workgroups)

    params match {
      case Some((name, copyFrom, dataset, workgroups)) =>
        prepareNewAdhocReport(user, name, copyFrom, dataset, workgroups).flatMap { adhocReportJson =>
          docRoute.save(user, adhocReportJson)
        }
      case None => log.warn("Unable to add - bad json: " + json.noSpaces); BadRequestResponseT
    }
  }

  def prepareNewAdhocReport(user: User, name: AdhocReportName, copyFrom: AdHocReportId, dataset: String, workgroups: List[Json]): Task[Json] = {
    // An empty copyFrom selects a blank report whose fields come from the dataset schema.
    if (copyFrom.value.isEmpty) {
      for {
        fields <- buildFields(user, dataset)
      } yield
        Templates.blankAdhocReport(user, name, dataset, workgroups).mapObject {
          _.add("fields", fields)
        }
    }
    else {
      // When the copy source cannot be found, a blank template is returned without the schema
      // fields added.
      adhocReportManager.get(user, copyFrom.value).map { reply =>
        reply.map(copy(user, name, workgroups)).getOrElse {
          log.warn("Can't locate Ad Hoc Report " + copyFrom + ", using blank")
          Templates.blankAdhocReport(user, name, dataset, workgroups)
        }
      }
    }
  }

  def buildFields(user: User, dataset: String): Task[Json] = {
    // prettyName starts as the raw field name and sortField as an empty string; fields whose names
    // begin with an underscore are hidden.
    def buildFieldJson(field: Field, alignment: String): Json = Json.obj(
      "name" -> Json.fromString(field.name),
      "dataType" -> Json.fromString(field.dataType.id),
      "prettyName" -> Json.fromString(field.name),
      "sortField" -> Json.fromString(""),
      "alignment" -> Json.fromString(alignment),
      "show" -> Json.fromBoolean(!field.name.startsWith("_"))
    )

    for {
      schema <- Elixir.get[Datasets].getSchema(user, Datasets.Name(dataset))
    } yield {
      schema
        .fields
        .filterNot {
          // Names under "_metadata." are dropped entirely, while other underscore names stay but
          // with show false; "_metadata.created" is removed and "_rowId" is kept hidden.
          _.name.startsWith("_metadata.")
        }
        .map { field =>
          // Numeric data types are right-aligned, and everything else is left-aligned.
          val alignment = if (Data.isNumeric(field.dataType)) "right" else "left"
          buildFieldJson(field, alignment)
        }.asJson
    }
  }

  /**
   * The method returns a function so it can be mapped over the fetched report. It removes _id so
   * the copy does not carry the source's id, then sets name, owner to the current user, and the
   * given workgroups.
   */
  def copy(user: User, name: AdhocReportName, workgroups: List[Json]) = {
    val actions: List[JsonAction] = List(
      JsonProcessor.Remove(JsonProcessor.JsonPath("_id")),
      JsonProcessor.Add(None, "name", Json.fromString(name.value)),
      JsonProcessor.Add(None, "owner", Json.fromString(user.id)),
      JsonProcessor.Add(None, "workgroups", Json.arr(workgroups: _*))
    )

    (json: Json) => JsonProcessor.run(actions, json)
  }

  def getDatasets(user: User): Handler = seg1 { reId => request =>
    DatasetBuilder.getDatasets(user, reId.value).map { list =>
      val json: Json = list.asJson
      GravityResponse.json(json)
    }
  }

  /**
   * The workgroup id comes from the "wg" query parameter.
   */
  def getDatasetsForWorkgroup(user: User): Handler = parameter("wg") { wgId => request =>
    DatasetBuilder.getDatasetsForWorkgroup(user, wgId).map { list =>
      val json: Json = list.asJson
      GravityResponse.json(json)
    }
  }
}

object AdHocReportManagementModule {

  /**
   * access and fields default to empty JSON objects when absent; settings has no default.
   */
  final case class AdHocReportUploadStructure(
      _id: String,
      version: Int,
      name: String,
      owner: String,
      access: Json = Json.fromFields(Nil),
      enabled: Boolean,
      fields: Json = Json.fromFields(Nil),
      settings: Json
  )

}
