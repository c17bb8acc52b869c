/*
 * Serves a Kanban board module over HTTP: it delivers the client page and launcher script, returns
 * board JSON by UUID, lists form and workflow choices, creates boards, accepts uploads, and
 * exposes bulk and code-loader routes. Most routes pass through withModUser for the module id
 * before their handler runs. A new board is built as JSON by blankKanban and stored through
 * docRoute.save. The companion describes the field shape of an uploaded board.
 */
package ambience
package kanban
package management

import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import monix.eval.Task

import com.alvator.api.AuditAPI
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{Add, JsonPath, Remove}
import com.alvator.gravity.Gravity.*
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityRoute.*
import com.alvator.gravity.GravitySystem.fromRoutes
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}

import ambience.codex.{BulkRoute, UUIDDocumentRoute}
import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper.*
import ambience.module.{Module, PrivilegeSupplier, ProjectConfig, RouteHelper, UserDB}

class KanbanManagementModule(projectConfig: ProjectConfig, val auditAppender: AuditAPI.AuditAppender)
  extends Module, PrivilegeSupplier, LoggingHelper2:
    import PrivilegeSupplier.Privilege
    import RouteHelper.*, UserDB.User

    val id = "kanban"
    val name = "Kanban"
    val url = s"$id/index.html"

    def requiredPrivileges =
      // This privilege name is the same string docRoute is given, so it governs edits made through
      // the document route.
      List(Privilege("mod-kanban-edit", "Allowed to edit Kanban metadata (eg. role access)"))

    lazy val route = fromRoutes(routes)

    /**
     * The final entry matches any path and hands it to docRoute for the authenticated user. The
     * bulk and code-loader entries are not wrapped in withModUser.
     */
    lazy val routes = List(
      path("index.html") { withModUser(id) { user => buildIndexHtml(codeLoader, id, user) } },
      pathOnly(GET)("elx-launcher.js") { withModUser(id) { user => ElxFrameJs(codeLoader, JSLogic, user) } },
      pathOnly(GET)("data/*") { withModUser(id)(getDataSeg) },
      pathOnly(GET)("form-and-workflow-choices") { withModUser(id)(formAndWorkflowChoices) },
      pathOnly(POST)("add") { withModUser(id)(postAdd) },
      pathOnly(POST)("upload") { withModUser(id)(user => UploadHandler.postUpload(user)) },
      pathOnly(POST)("upload-zip") { withModUser(id)(user => UploadHandler.postUploadZip(user)) },
      pathPrefix("bulk")(bulkRoute.handler),
      codeLoader.route,
      all(withModUser(id)(user => docRoute.route(user).handler))
    )

    def getDataSeg(user: User): Handler =
      // seg1 supplies the path segment after data/ as the UUID, so GET data/abc calls get(user,
      // "abc"). A None result becomes NotFoundResponse, and Some becomes a JSON response.
      seg1 { uuid => req => KanbanManager.get(user, uuid.value).map(_.fold(NotFoundResponse)(GravityResponse.json)) }

    def postAdd(user: User): Handler =
      withJsonBody { json => req =>
        // All three fields must be present as strings. For example, {"name":"Ops","formId":"f1"}
        // has no workflowId, so it gives None, a logged warning and a bad-request reply.
        val params = for
          name <- json.hcursor.downField("name").as[String].toOption.map(KanbanName.apply)
          formId <- json.hcursor.downField("formId").as[String].toOption
          workflowId <- json.hcursor.downField("workflowId").as[String].toOption
        yield (name, formId, workflowId)

        params match
          case Some((name, formId, workflowId)) =>
            prepareNewKanban(user, name, formId, workflowId).flatMap(docRoute.save(user, _))
          case None =>
            log.warn(s"Unable to add - bad json: ${json.noSpaces}")
            BadRequestResponseT
      }

    /**
     * Wrapping the JSON in a Task lets postAdd chain it straight into docRoute.save with flatMap.
     */
    def prepareNewKanban(user: User, name: KanbanName, formId: String, workflowId: String): Task[Json] =
      Task.now(blankKanban(user, name, formId, workflowId))

    def blankKanban(user: User, name: KanbanName, formId: String, workflowId: String): Json =
      // The board has no _id field. Its owner is the creating user, access starts with an empty
      // roles array, the board is enabled, and formOrder starts empty.
      Json.fromFields(
        List(
          "version"    -> Json.fromInt(KanbanBoard.Version),
          "name"       -> Json.fromString(name.value),
          "owner"      -> Json.fromString(user.id),
          "access"     -> Json.fromFields(List("roles" -> EmptyArray)),
          "enabled"    -> Json.fromBoolean(true),
          "formId"     -> Json.fromString(formId),
          "workflowId" -> Json.fromString(workflowId),
          "formOrder"  -> EmptyArray
        )
      )

    /**
     * Returns a transform rather than a value: it strips _id, then sets name and owner, so the
     * copied JSON carries no original id and belongs to the caller.
     */
    def copy(user: User, name: KanbanName): Json => Json =
      val actions = List(
        Remove(JsonPath("_id")),                        // remove original ID
        Add(None, "name", Json.fromString(name.value)), // set new name
        Add(None, "owner", Json.fromString(user.id))    // set current user as owner
      )
      JsonProcessor.run(actions)

    val EmptyArray = Json.fromValues(Nil)

    def formAndWorkflowChoices(user: User): Handler =
      req =>
        // The reply is encoded through circe's generic derivation and rendered with two-space
        // indentation.
        BuildFormAndWorkflowChoices(user).map { reply =>
          GravityResponse.json(reply.asJson.spaces2)
        }

    lazy val bulkRoute = BulkRoute("kanban", Collections.kanbanT)

    lazy val docRoute = new UUIDDocumentRoute(KanbanManager, "mod-kanban-edit")

    /**
     * The client script path is resolved under the project's web root.
     */
    lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options:
      def WebScript = "js/elx-kanban-client-fastopt.js"
      def WebRootDir = projectConfig.WebRootDir

    lazy val codeLoader = DynamicCodeLoader(codeLoaderOptions)

    lazy val AuditComponent = AuditAPI.Component(id, "main")

    /**
     * The ${...} placeholders are filled when ElxFrameJs renders this template for a user. The
     * script sets the elx globals and then starts KanbanJSLauncher once the page is ready.
     */
    val JSLogic = Template(
      """
      |elx = {};
      |elx.i18n = ${i18n:ui,kanban};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new KanbanJSLauncher(); } );
      |""".stripMargin
    )

object KanbanManagementModule:
  /**
   * Mirrors the fields blankKanban writes, plus _id. access defaults to an empty JSON object.
   */
  final case class UploadStructure(
    _id: String,
    version: Int,
    name: String,
    owner: String,
    access: Json = Json.fromFields(List.empty[(String, Json)]),
    enabled: Boolean,
    formId: String,
    workflowId: String,
    formOrder: List[String]
  )
end KanbanManagementModule
