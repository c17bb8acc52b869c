/*
 * Serves the "viz" web area. The route list wires the index page, the launcher script, dataset
 * lookups, the upload endpoints, a bulk route, the code loader and a final document route, and
 * wraps each in withModUser so that handlers get the current user. Adding a visualisation runs
 * from postAdd through prepareNewVisualisation, then to copyViz or blankViz, and ends in
 * docRouteForVizs.save. The manager, document route and code loader are built lazily from this
 * module instance, and Task and Future maps run on the execution context taken from the MongoDB
 * system config.
 */
package ambience
package viz

import scala.concurrent.ExecutionContext

import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.param.Template
import com.alvator.arch.{LoggingHelper2 => LoggingHelper}
import com.alvator.coredata.JsonProcessor
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityRoute._
import com.alvator.gravity._
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.CodeLoader
import com.alvator.webserver.DynamicCodeLoader
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

import framework._
import gravity._
import manager._
import module._

object VizManagementModule
                   {

  /**
   * When a decoded upload has no access or lastModified field, each defaults to an empty JSON
   * object.
   */
  final case class VizManagementUploadStructure(_id: String, name: String, description: String, owner: String,
    access: Json = Json.fromFields(Nil), version: String, datasetId: Model.DatasetId, settings: Model.Settings,
    lastModified: Json = Json.fromFields(Nil))
}

class VizManagementModule(projectConfig: ProjectConfig,
                          val   auditAppender: AuditAppender,
                          val   mongoDB: MongoDB)
                    extends Module with LoggingHelper {
  import Model._
  import UserDB.User
  import RouteHelper._

  val id: String = "viz"

  val name: String = "Visualisations"

  val url: String = s"$id/index.html"

  implicit val exeCxt: ExecutionContext = mongoDB.sysConfig.exeCxt

  val EmptyArray: Json = Json.fromValues(Nil)

  val EmptyObject: Json = Json.fromFields(Nil)

  lazy val vizManager = new VizManager(this)

  /**
   * Persists and serves visualisation documents through vizManager under the "mod-viz" name;
   * postAdd also calls its save.
   */
  lazy val docRouteForVizs = new UUIDDocumentRoute2(vizManager, s"mod-viz")

  lazy val bulkRoute = new codex.BulkRoute("viz", framework.AdminCollections.codexDB.getCodexCollection(s"Visualisations"))

  val workgroupSupport: WorkgroupSupport = new WorkgroupSupport(this)

  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    override def WebScript: String = s"js/elx-$id-client-fastopt.js"
    override def WebRootDir: java.io.File = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = Component(id, "main")

  /**
   * The script sets a global elx object from the i18n and elx-parameters placeholders, then starts
   * a JSLauncher once the page is ready.
   */
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,viz};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin
  )

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  /**
   * The catch-all all entry comes last, after every specific path, and hands the request to the
   * per-user document route.
   */
  lazy val routes: List[GravityRoute] = List(
    path("index.html")                    { withModUser(id) { user => RouteHelper.buildIndexHtml(codeLoader, id, user) } },
    path(POST, "add")                     { withModUser(id) { user => postAdd(user) } },
    path(GET,  "data/*")                  { withModUser(id) { user => getDataSeg(user) } },
    path(GET, "*/datasets")               { withModUser(id) { user => getDatasets(user) } },
    path(GET,  "datasets")                { withModUser(id) { user => getDatasetsForWorkgroup(user) } },
    pathOnly(GET, "elx-launcher.js")      { withModUser(id) { user => ElxFrameJs(codeLoader, JSLogic, user) } },
    pathOnly(POST, "upload")              { withModUser(id) { user => manager.UploadHandler.postUpload(user) }},
    pathOnly(POST, "upload-zip")          { withModUser(id) { user => manager.UploadHandler.postUploadZip(user) }},
    pathPrefix("bulk") (bulkRoute.handler),
    codeLoader.route,
    all                                   { withModUser(id) { user => docRouteForVizs.route(user).handler } }
  )

  /**
   * Needs name and copyFrom as strings and workgroups as any JSON value, otherwise the reply is a
   * bad request. For example, {"name":"Sales","copyFrom":"","workgroups":[]} saves a blank
   * visualisation named Sales.
   */
  def postAdd(user: User): Handler = GravityHelper.withJsonBody { json =>
    request =>
      val params = for {
        name        <- json.hcursor.downField("name"     ).as[String].toOption.map(VizName)
        copyFrom    <- json.hcursor.downField("copyFrom" ).as[String].toOption.map(VizId)
        workgroups  <- json.hcursor.downField("workgroups").as[Json].toOption
      } yield
        Tuple3(name, copyFrom, workgroups)

      params match {
        case Some((name, copyFrom, workgroups)) => {
          val responseT: Task[GravityResponse] = prepareNewVisualisation(user, name, copyFrom, workgroups)
            .flatMap(vizJson => docRouteForVizs.save(user, vizJson))

          log.warn(s"responseT ${responseT}")
          responseT
        }
        case None =>
          log.warn(s"Unable to add - bad json: ${json.noSpaces}")
          BadRequestResponseT
      }
  }

  /**
   * The first path segment is the document id; a missing document and one the user may not read
   * both give Forbidden.
   */
  def getDataSeg(user: User): Handler = GravityHelper.seg1 { uuid => request =>
    vizManager.get(user, uuid.value).map{
    case Some(json) => GravityResponse.json(json)
    case _          => Gravity.ForbiddenResponse
  }}

  /**
   * The first path segment is passed to DatasetBuilder, and the resulting list is encoded with
   * circe generic derivation.
   */
  def getDatasets(user: User): Handler = GravityHelper.seg1 { reId => request =>
      DatasetBuilder.getDatasets(user, reId.value).map{list =>
        GravityResponse.json(list.asJson)
  }}

  def getDatasetsForWorkgroup(user: User): Handler = {
    // The workgroup id comes from the wg query parameter.
    GravityHelper.parameter("wg") { wgId => request =>
      DatasetBuilder.getDatasetsForWorkgroup(user, wgId).map { list =>
        GravityResponse.json(list.asJson)
      }}}

  /**
   * Returns a transformer, not a result. It drops the source _id so the copy does not carry the
   * original's id, then sets name, owner and workgroups on the copied JSON.
   */
  def copyViz(user: User, name: VizName, workgroups: Json): Json=> Json = {
    val actions = List (
      JsonProcessor.Remove(JsonProcessor.JsonPath("_id")),
      JsonProcessor.Add(None, "name", Json.fromString(name.value)),
      JsonProcessor.Add(None, "owner", Json.fromString(user.id)),
      JsonProcessor.Add(None, "workgroups", workgroups)
    )

    json => JsonProcessor.run(actions, json)
  }

  def prepareNewVisualisation(user: User, name: VizName, copyFrom: VizId, workgroups: Json): Task[Json] = {
    // An empty copyFrom means start blank. Note that the workgroups value is applied only on the
    // copy path, because blankViz has no workgroups field.
    if (copyFrom.value.isEmpty)
      Task.now(blankViz(user, name))
    else
      vizManager
        .get(user, copyFrom.value)
        .map { reply =>
          reply
            .map(copyViz(user, name, workgroups))
            .getOrElse{
              log.warn(s"Can't locate visualisation $copyFrom, using blank")
              blankViz(user, name)
            }
        }
  }

  /**
   * Gives empty strings for description, version, dataset name, subset, vizId and palette, an
   * empty roles array, empty settings data, and enabled set to true.
   */
  def blankViz(user: User, name: VizName): Json = {
    val ret = Json.fromFields(Seq(
      ("name",          Json.fromString(name.value)),
      ("owner",         Json.fromString(user.id)),
      ("description",   Json.fromString("")),
      ("access",
        Json.fromFields(List(
          ("roles",       EmptyArray),
          ("rolesName",   Json.fromString(""))
        ))),
      ("version",       Json.fromString("")),
      ("enabled",       Json.True),

      ("datasetId",
        Json.fromFields(List(
          ("name",        Json.fromString("")),
          ("subset",      Json.fromString(""))
       ))),
      ("settings",
        Json.fromFields(List(
          ("vizId",       Json.fromString("")),
          ("palette",     Json.fromString("")),
          ("data",        Json.fromFields(Nil))
        )))
      ))

    log.info(s"Blank Visualisation: ${ret.spaces2}")
    ret
  }

  // Splits "dataset:subset" names when the plain dataset name is also present.
  def merge(dds: Seq[DatasetDefinition]): Seq[DatasetDefinition] = {
    // Names without a colon; only these decide whether a prefixed name gets split.
    val ddPlainNames = dds.map(_.name).filterNot(_.contains(":"))

    // Splits at the first colon. With names sales, sales:2020 and other:x, sales:2020 becomes name
    // sales with subset 2020, while other:x stays unchanged because no plain other exists; a:b:c
    // would give subset b:c.
    dds.map{dd =>
      val idx = dd.name.indexOf(":")
      if (idx < 0)
        dd
      else {
        val dsName = dd.name.substring(0, idx)
        val subsetName = dd.name.substring(idx + 1)
        if (ddPlainNames.contains(dsName))
          dd.copy(name = dsName, subset = subsetName)
        else
          dd
      }
    }
  }
}
