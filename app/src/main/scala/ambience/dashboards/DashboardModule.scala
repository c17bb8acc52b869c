/*
 * Serves the dashboards web module: its index page, a launcher script, dashboard JSON by id,
 * dashboard creation, uploads, bulk operations and client code, with a generic document route for
 * everything else. Each user-facing route goes through withModUser, so its handler receives the
 * resolved user. Creating a dashboard reads name, workgroup and copyFrom from the posted JSON. It
 * then builds either a blank document or a rewritten copy of an existing one, and saves the result
 * through the document route. Building the module also registers the instance and the artifact
 * supplier.
 */
package ambience
package dashboards

import framework.ElxFrameJs
import framework.Workgroups.WorkgroupId
import gravity.GravityHelper.*
import codex.*
import dashboards.etl.UploadHandler
import module.*
import module.PrivilegeSupplier.Privilege
import module.RouteHelper.*
import module.UserDB.User

import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.arch.param.Template
import com.alvator.arch.*
import com.alvator.coredata.JsonProcessor.JsonPath
import com.alvator.coredata.JsonProcessor
import com.alvator.gravity.Gravity.*
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler

import java.io.File

object DashboardModule:

  /**
   * Shape of an uploaded dashboard. access defaults to an empty JSON object, and pages holds each
   * page's JSON under a string key.
   */
  final case class DashboardUploadStructure(
      version: Int, _id: String, name: String, owner: String, access: Json = Json.fromFields(Nil),
      enabled: Boolean, keywords: Json, filters: Json, controls: Json, properties: Json, pages: Map[String, Json]
  )

class DashboardModule(projectConfig: ProjectConfig, val auditAppender: AuditAppender, val mongoDB: MongoDB)
  extends Module, PrivilegeSupplier, LoggingHelper2:

  val id: String   = "dashboards"
  val name: String = "Dashboards"
  val url: String  = s"$id/index.html"

  /**
   * Implicit scheduler for the Monix Tasks that the handlers below return.
   */
  implicit val exeCxt: Scheduler = Scheduler.global

  /**
   * Shared empty values that blankDashboard reuses for its empty arrays and objects.
   */
  val EmptyArray: Json  = Json.fromValues(Nil)
  val EmptyObject: Json = Json.fromFields(Nil)

  // Runs once, when this module is constructed.
  Elixir.registerInstance(this)

  val workgroupSupport = WorkgroupSupport(this)

  ArtifactSupplier.register()

  // bootstrap script served as elx-launcher.js
  val JSLogic: Template = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,dashboards};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin
  )

  // Dashboard storage, access, and generic editor
  lazy val dashboardManager: DashboardManager = DashboardManager(this)
  lazy val docRouteForDashboards: UUIDDocumentRoute =
    // Saves and edits go through this route, which is tied to the mod-dashboards-edit privilege
    // that requiredPrivileges declares.
    UUIDDocumentRoute(dashboardManager, privilegeToEdit = "mod-dashboards-edit")

  // loads the fastopt client script from the project's web root
  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options:
    override def WebScript: String = s"js/elx-${id}-client-fastopt.js"
    override def WebRootDir: File  = projectConfig.WebRootDir

  lazy val codeLoader: DynamicCodeLoader = DynamicCodeLoader(options = codeLoaderOptions)

  lazy val AuditComponent: AuditAPI.Component = AuditAPI.Component(id, "main")

  lazy val bulkRoute: BulkRoute = BulkRoute("dashboards", Collections.dashboardsT)

  override lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /**
   * The specific paths come first, and GravityRoute.all sits last as the catch-all that hands
   * remaining requests to the document route.
   */
  lazy val routes: List[GravityRoute] = List(

    GravityRoute.path(GET, "index.html") {
      withModUser(id) { buildIndexHtml(codeLoader, id, _) }
    },
    GravityRoute.pathOnly(GET, "elx-launcher.js") {
      withModUser(id) { user => ElxFrameJs(codeLoader, JSLogic, user) }
    },
    GravityRoute.path(GET, "data/*") {
      withModUser(id) { getDataSeg }
    },
    GravityRoute.path(POST, "add") {
      withModUser(id) { postAdd }
    },
    GravityRoute.path(POST, "upload") {
      withModUser(id) { UploadHandler.postUpload }
    },
    GravityRoute.path(POST, "upload-zip") {
      withModUser(id) { UploadHandler.postUploadZip }
    },
    GravityRoute.pathPrefix("bulk", bulkRoute.handler),
    codeLoader.route,
    GravityRoute.all {
      withModUser(id) { docRouteForDashboards.route(_).handler }
    }
  )

  /**
   * seg1 takes one path segment as the dashboard id. The response is that dashboard's JSON, or
   * NotFoundResponse when the manager returns nothing for this user.
   */
  def getDataSeg(user: User): Handler = seg1 { uuid => _ =>
    dashboardManager.get(user, uuid.value)
      .map(_.map(GravityResponse.json).getOrElse(NotFoundResponse))
  }

  def postAdd(user: User): Handler = withJsonBody { json => _ =>

    // The Option comprehension requires name and copyFrom to be strings, while workgroup falls
    // back to an empty id. For example, {"name":"Sales","copyFrom":""} gives a blank dashboard,
    // but omitting copyFrom makes params None and the request is rejected.
    val params = for
      name       <- json.hcursor.downField("name").as[String].toOption.map(DashboardName(_))
      workgroup   = WorkgroupId(json.hcursor.downField("workgroup").as[String].toOption.getOrElse(""))
      copyFrom   <- json.hcursor.downField("copyFrom").as[String].toOption.map(DashboardId(_))
    yield (name, workgroup, copyFrom)

    params match
      case Some((name, workgroup, copyFrom)) =>
        // The prepared JSON is persisted through the same document route that handles edits.
        prepareNewDashboard(user, name, workgroup, copyFrom).flatMap(docRouteForDashboards.save(user, _))
      case None =>
        log.warn(s"Unable to add - bad json: ${json.noSpaces}")
        BadRequestResponseT
  }

  def requiredPrivileges: List[Privilege] = List(
    Privilege("mod-dashboards-edit", "Allowed to edit dashboard metadata (eg. role access)")
  )

  def prepareNewDashboard(user: User, name: DashboardName, workgroupId: WorkgroupId, copyFrom: DashboardId): Task[Json] =
    // An empty copyFrom means a blank dashboard. If the source id is unknown or not visible to the
    // user, the code also falls back to a blank one and logs a warning.
    if copyFrom.value.isEmpty then
      Task.now { blankDashboard(user, name, workgroupId) }
    else
      dashboardManager.get(user, copyFrom.value).map { reply =>
        reply.map(copy(user, name, workgroupId)).getOrElse {
          log.warn(s"Can't locate dashboard $copyFrom, using blank")
          blankDashboard(user, name, workgroupId)
        }
      }

  /**
   * Builds a version 1, enabled dashboard owned by the user, with a single page stored under its
   * own name "First" and empty filters, controls and keywords.
   */
  def blankDashboard(user: User, name: DashboardName, workgroupId: WorkgroupId): Json =

    val firstPage = Json.fromFields(Seq(
      "name"           -> Json.fromString("First"),
      "views"          -> EmptyArray,
      "pageFilters"    -> EmptyArray,
      "pageProperties" -> EmptyObject,
    ))

    val ret = Json.fromFields(Seq(
      "name"        -> Json.fromString(name.value),
      "owner"       -> Json.fromString(user.id),
      "access"      -> Json.fromFields(Seq("roles" -> EmptyArray)),
      "enabled"     -> Json.fromBoolean(true),
      "workgroups"  -> workgroupJsonArray(workgroupId),
      "keywords"    -> EmptyArray,
      "filters"     -> EmptyArray,
      "properties"  -> EmptyObject,
      "pages"       -> Json.fromFields(Seq("First" -> firstPage)),
      "controls"    -> EmptyArray,
      "version"     -> Json.fromInt(1),
      "baseI18N"    -> Json.fromString(""),
      "customI18N"  -> Json.fromString(""),
    ))

    log.info(s"Blank Dashboard: ${ret.spaces2}")
    ret

  /**
   * Returns a rewrite function that drops _id and overrides name, owner and workgroups. Any other
   * source fields, such as pages and access, carry over unchanged.
   */
  def copy(user: User, name: DashboardName, workgroupId: WorkgroupId): Json => Json =

    val actions = List(
      JsonProcessor.Remove(JsonPath("_id")),
      JsonProcessor.Add(None, "name"      , Json.fromString(name.value)),
      JsonProcessor.Add(None, "owner"     , Json.fromString(user.id)),
      JsonProcessor.Add(None, "workgroups", workgroupJsonArray(workgroupId)),
    )

    json => JsonProcessor.run(actions)(json)

  /**
   * An empty workgroup id yields [], while "wg1" yields ["wg1"], so a dashboard never lists a
   * blank workgroup.
   */
  def workgroupJsonArray(workgroupId: WorkgroupId): Json =
    Json.fromValues(Seq(workgroupId.value).filter(_.nonEmpty).map(Json.fromString))
