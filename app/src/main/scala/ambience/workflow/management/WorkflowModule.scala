/*
 * Serves the workflows web app: it checks the OAuth2 user's privileges on most routes, then
 * dispatches to handlers for page assets, workflow data, creation, uploads, database and chainset
 * listings and bulk access. Requests that no specific path matches fall through to a document
 * route for the workflow manager. New workflows are built as JSON, either from a default template
 * or as a copy of an existing workflow, and are saved through that same document route. The
 * manager, document route, code loader and routes are lazy and refer to each other, while
 * workgroup support and artifact registration run during construction. The companion holds case
 * classes that describe an uploaded workflow.
 */
package ambience.workflow.management

import java.io.File

import _root_.workflow.model.{WorkflowId, WorkflowName}
import ambience.arch.Arch
import ambience.codex.BulkRoute
import ambience.framework.{ElxFrameJs, UUIDDocumentRoute2}
import ambience.gravity.GravityHelper._
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.UserDB.User
import ambience.module.{CustomOAuth2Client, Module, PrivilegeSupplier, ProjectConfig, RouteHelper}
import ambience.workflow.designer.db.FixWorkflow
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.{AuditAppender => Audit}
import com.alvator.arch.param.Template
import com.alvator.arch.{Clock, LoggingHelper2}
import com.alvator.codex.CodexDB
import com.alvator.coredata.JsonProcessor._
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse._
import com.alvator.gravity.GravitySystem.fromRoutes
import com.alvator.gravity._
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task

import scala.collection.immutable

class WorkflowModule(
    projectConfig: ProjectConfig,
    oAuth2Client: CustomOAuth2Client,
    val auditAppender: Audit,
    val clock: Clock,
    codexDB: CodexDB,
    val mongoDB: MongoDB
) extends Module with PrivilegeSupplier with LoggingHelper2 {

  val id = "workflows"
  val name = "Workflows"
  val url = s"$id/index.html"

  val EmptyArray = Json.fromValues(Nil)
  val EmptyObject = Json.fromFields(Nil)

  /**
   * Only the edit privilege is declared here, even though isValidGroup also accepts
   * "mod-workflows".
   */
  def requiredPrivileges: List[Privilege] = List(
    Privilege("mod-workflows-edit", "Allowed to edit workflow metadata (eg. role access)")
  )

  /** Is the user allowed to see workflows at all? */
  private def isValidGroup(user: User): Boolean =
    // Either privilege grants access, so a user holding only "mod-workflows-edit" still passes.
    user.privileges.contains("mod-workflows") ||
      user.privileges.contains("mod-workflows-edit")

  /**
   * Lazy, so the manager, which receives this module, is created on first use and not while the
   * constructor is still running.
   */
  lazy val workflowManager: WorkflowManager = new WorkflowManager(this)

  lazy val bulkRoute        = new BulkRoute("workflows", codexDB.getCodexCollection("Workflows"))
  lazy val docRouteForWorkflows =
    // Both the catch-all route and postAdd's save go through this route, which is given
    // "mod-workflows-edit" as its privilege name.
    new UUIDDocumentRoute2(workflowManager, "mod-workflows-edit")

  val workgroupSupport = new WorkgroupSupport(this)

  // Runs eagerly as part of construction, unlike the lazy members around it.
  ArtifactSupplier.register()

  lazy val codeLoaderOptions: CodeLoader.Options =
    new CodeLoader.Options {
      def WebScript: String = "js/elx-workflow-client-fastopt.js"

      def WebRootDir: File = projectConfig.WebRootDir
    }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = AuditAPI.Component(id, "main")

  def prepareNewWorkflow(
      user: User,
      name: WorkflowName,
      copyFrom: WorkflowId,
      db: String,
      col: String,
      chainset: String,
      workgroupId: String
  ): Task[Json] =
    // An empty copyFrom means no copy is wanted: the blank workflow is returned through Task.now
    // with no manager lookup.
    if (copyFrom.value.isEmpty) Task.now(blankWorkflow(user, name, db, col, chainset, workgroupId))
    else
      // If the source workflow is not found, the code logs a warning and falls back to a blank
      // workflow instead of failing the request.
      workflowManager.get(user, copyFrom.value).map { reply =>
        reply
          .map(copy(user, name, db, col, chainset, workgroupId))
          .getOrElse {
            log.warn(s"Can't locate workflow $copyFrom, using blank")
            blankWorkflow(user, name, db, col, chainset, workgroupId)
          }
      }

  def blankWorkflow(
      user: User,
      name: WorkflowName,
      db: String,
      col: String,
      chainset: String,
      workgroupId: String
  ): Json = {
    val json =
      Json.obj(
        "name"       -> Json.fromString(name.value),
        "owner"      -> Json.fromString(user.id),
        "database"   -> Json.fromString(db),
        "collection" -> Json.fromString(col),
        "chainsetId" -> Json.fromString(chainset),
        "workgroups" -> workgroupArrayJson(workgroupId)
      )

    // In circe's deepMerge the right side wins, so the supplied name, owner, database and other
    // fields replace any defaults with the same key.
    val ret = Util.buildDefaultJSON() deepMerge json
    log.info(s"Blank Workflow: ${ret.spaces2}")
    ret
  }

  def workgroupArrayJson(workgroupId: String): Json =
    // The array holds whatever strings Arch.opts yields for the id, wrapped as JSON strings.
    Json.fromValues(Arch.opts(workgroupId).map(Json.fromString).toList)

  def copy(
      user: User,
      name: WorkflowName,
      db: String,
      col: String,
      chainset: String,
      workgroupId: String
  ): Json => Json = {
    // The source's _id is removed so the copy does not carry the original's identifier, and the
    // metadata fields are then set to the new values.
    val actions = List(
      Remove(JsonPath("_id")),
      Add(None, "name", Json.fromString(name.value)),
      Add(None, "owner", Json.fromString(user.id)),
      Add(None, "database", Json.fromString(db)),
      Add(None, "collection", Json.fromString(col)),
      Add(None, "chainsetId", Json.fromString(chainset)),
      Add(None, "workgroups", workgroupArrayJson(workgroupId))
    )

    // The result is a function so prepareNewWorkflow can map it over the Option returned by
    // workflowManager.get.
    json =>
      run(actions, json)
  }

  val JSLogic: Template =
    Template("""
      |elx = {};
      |elx.i18n = ${i18n:ui,workflows};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

  lazy val route = fromRoutes(routes)

  /**
   * The catch-all GravityRoute.all comes last so every specific path listed above it is tried
   * first. The bulk and codeLoader routes are not wrapped in withModUser.
   */
  lazy val routes = List(
    GravityRoute.path(GET, "index.html", withModUser(RouteHelper.buildIndexHtml(codeLoader, id))),
    GravityRoute.pathOnly(
      GET,
      "elx-launcher.js",
      RouteHelper.withModUser(id)(ElxFrameJs(codeLoader, JSLogic))
    ),
    GravityRoute.path(GET, "data/*", withModUser(getData)),
    GravityRoute.path(POST, "add", withModUser(postAdd)),
    GravityRoute.path(POST, "upload", withModUser(UploadHandler.postUpload _)),
    GravityRoute.path(POST, "upload-zip", withModUser(UploadHandler.postUploadZip _)),
    GravityRoute.path(GET, "dbdef", withModUser(getDatabaseDefinitions)),
    GravityRoute.path(GET, "chainsets", withModUser(getChainsetsForWorkgroup)),
    GravityRoute.path(GET, "*/chainsets", withModUser(getChainsets)),
    GravityRoute.pathPrefix("bulk", bulkRoute.handler),
    codeLoader.route,
    GravityRoute.all(withModUser(user => docRouteForWorkflows.route(user).handler))
  )

  /**
   * A user without either workflow privilege gets ForbiddenHandler, and the refusal is logged at
   * info level.
   */
  def withModUser(fn: User => Handler): Handler =
    oAuth2Client.approveWithUser { user =>
      if (isValidGroup(user)) fn(user)
      else {
        log.info(s"User ${user.name} does not have workflow privileges")
        ForbiddenHandler
      }
    }

  def getData(user: User): Handler =
    seg1 { uuid =>
      _ =>
        workflowManager.get(user, uuid.value).map {
          // The stored JSON goes through FixWorkflow.doFix before it is sent, and a missing id
          // gives a 404.
          case Some(json) => GravityResponse.json(FixWorkflow.doFix(json))
          case None       => NotFoundResponse
        }
    }

  def postAdd(user: User): Handler =
    withJsonBody { json =>
      _ =>
        // Every field except workgroupId must be present as a string, and a missing or non-string
        // field makes params None. copyFrom is required but may be "", which selects a blank
        // workflow. workgroupId defaults to "".
        val params = for {
          name     <- json.hcursor.downField("name").as[String].toOption.map(WorkflowName.apply)
          copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(WorkflowId.apply)
          db       <- json.hcursor.downField("database").as[String].toOption
          col      <- json.hcursor.downField("collection").as[String].toOption
          chainset <- json.hcursor.downField("chainsetId").as[String].toOption
          workgroupId <- Some(
            json.hcursor
              .downField("workgroupId")
              .as[String]
              .toOption
              .getOrElse("")
          )
        } yield (name, copyFrom, db, col, chainset, workgroupId)

        params match {
          case Some((name, copyFrom, db, col, chainset, workgroupId)) =>
            prepareNewWorkflow(user, name, copyFrom, db, col, chainset, workgroupId).flatMap {
              workflowJson =>
                docRouteForWorkflows.save(user, workflowJson)
            }
          case None =>
            log.warn(s"Unable to add - bad json: ${json.noSpaces}")
            // A request whose body parses as JSON but lacks a required field is logged with its
            // full body and answered with a bad request.
            BadRequestResponseT
        }
    }

  def getDatabaseDefinitions(user: User): Handler =
    _ => {
      // One Task per connection-pool name fetches that pool's collection names, and the results
      // are combined into a map such as {"db1": ["a","b"]}.
      val ts = Task.sequence {
        ConnectionPool.getPoolNames().toList.map { db =>
          (ConnectionPool.getCollectionNames(db)).map { ns =>
            db -> ns.toList
          }
        }
      } map { _.toMap }

      ts.map { m =>
        json(m.asJson)
      }
    }

  def getChainsets(user: User): Handler =
    seg1 { wfId =>
      _ =>
        workflowManager.getChainsetChoices(user, wfId.value).map {
          case Right(m) => json(m.asJson)
          // The Left value is dropped, so any failure becomes the same generic 400 message.
          case Left(_)  => BadRequestResponse("fetching chainsets list failed")
        }
    }

  def getChainsetsForWorkgroup(user: User): Handler =
    // The workgroup id comes from the "wg" query parameter, not from a path segment as in
    // getChainsets.
    parameter("wg") { wgId => _ =>
      workflowManager.getChainsetChoicesForWorkgroup(user, wgId).map {
        case Right(m) => json(m.asJson)
        case Left(_)  => BadRequestResponse("fetching chainsets list failed")
      }
    }
}

object WorkflowModule {

  final case class WorkflowUploadStructure(
      _id: String,
      version: String,
      name: String,
      owner: String,
      access: Json = Json.fromFields(Nil),
      enabled: Boolean,
      stateMachines: immutable.List[StateMachine]
  )

  final case class StateMachine(
      id: String,
      name: String,
      initZoom: Int,
      graph: Json
  )
}
