/*
 * Web module for business rules: it serves the client page and launcher script, JSON endpoints for
 * rule documents and chainset choices, rule creation, uploads and bulk operations, and leaves
 * storage to BRManager. Most routes are wrapped in withModUser(id), so the user resolved for this
 * module's id reaches every BRManager call. The bulk prefix and the code loader's own route are
 * not wrapped. A catch-all route comes last and hands any other request to the UUID document route
 * for that user. New rules are built as blank JSON and saved through that same document route.
 */
package ambience.businessrules
package management

import ambience.businessrules.model._
import ambience.codex._
import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper._
import ambience.module._
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.coredata.JsonProcessor
import com.alvator.gravity.Gravity._
import com.alvator.gravity.GravityResponse._
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute}
import com.alvator.gravity.GravitySystem._
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.Encoder._
import io.circe.Json
import io.circe.Json._
import io.circe.syntax._

import monix.eval.Task

import java.io.File

class BRManagementModule(projectConfig: ProjectConfig, val auditAppender: AuditAPI.AuditAppender) extends Module
  with LoggingHelper2 {

  val id: String = "business-rules"
  val name = "Business Rules"
  val url = s"$id/index.html"

  /**
   * Shared empty JSON array, used as the empty "roles" list inside a new rule's "access" object.
   */
  val EmptyArray = Json.fromValues(Nil)
  val workgroupSupport = new WorkgroupSupport(this)

  /**
   * Serves the catch-all route, and postAdd also uses it to save newly built rules.
   */
  lazy val docRoute = new UUIDDocumentRoute(BRManager, "mod-business-rules")

  lazy val bulkRoute = new BulkRoute("business-rules", Collections.BusinessRules.cltnT)

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript: String = "js/elx-business-rules-client-fastopt.js"

    def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = AuditAPI.Component(id, "main")

  /**
   * Both route and routes are lazy, so their order here does not matter, and the lazy code loader
   * and routes they reference are built only on first use.
   */
  lazy val route: Handler = fromRoutes(routes)

  lazy val routes: List[GravityRoute] = {
    import RouteHelper._

    List(
      GravityRoute.path("index.html")(withModUser(id) { user =>
        buildIndexHtml(codeLoader, id, user)
      }),

      GravityRoute.pathOnly(GET, "elx-launcher.js")(withModUser(id) { user =>
        ElxFrameJs(codeLoader, JSLogic, user)
      }),

      GravityRoute.pathOnly(GET, "data/*")(withModUser(id) { user =>
        getDataSeg(user)
      }),

      GravityRoute.pathOnly(GET, "chainsets")(withModUser(id) { user =>
        getChainsetsForWorkgroup(user)
      }),

      GravityRoute.pathOnly(GET, "*/chainsets")(withModUser(id) { user =>
        getChainsets(user)
      }),

      GravityRoute.pathOnly(POST, "add")(withModUser(id) { user =>
        postAdd(user)
      }),

      GravityRoute.pathOnly(POST, "upload")(withModUser(id) { user =>
        UploadHandler.postUpload(user)
      }),

      GravityRoute.pathOnly(POST, "upload-zip")(withModUser(id) { user =>
        UploadHandler.postUploadZip(user)
      }),

      GravityRoute.pathPrefix("bulk")(bulkRoute.handler),

      codeLoader.route,

      GravityRoute.all(withModUser(id) { user =>
        docRoute.route(user).handler
      })
    )
  }

  /**
   * seg1 passes one path segment as the rule id, so GET data/abc calls BRManager.get(user, "abc").
   * Some(json) is returned as JSON; None becomes a not-found response.
   */
  def getDataSeg(user: User): Handler = {
    val requestFn: Segment =>  GravityRequest => Task[GravityResponse] = {
      (uuid: Segment) => (_: GravityRequest) =>
        for {
          jsonOption <- BRManager.get(user, uuid.value)
        } yield {
          jsonOption match {
            case Some(json) => GravityResponse.json(json)
            case None => NotFoundResponse()
          }
        }
    }
    seg1(requestFn)
  }

  /**
   * The segment before "/chainsets" is the rule id. A Left result is turned into a bad request,
   * and its error detail is dropped.
   */
  def getChainsets(user: User): Handler = {
    val fn: Segment =>  GravityRequest => Task[GravityResponse] = {
      (brId: Segment) => (_: GravityRequest) =>
        BRManager.getChainsetChoices(user, brId.value).map {
          case Right(m) => json(m.asJson)
          case Left(_) => BadRequestResponse("fetching chainsets list failed")
        }
      }
    seg1(fn)
  }

  /**
   * The workgroup id comes from the "wg" request parameter rather than the path. Errors are
   * handled the same way as in getChainsets.
   */
  def getChainsetsForWorkgroup(user: User): Handler = {
    val fn: String =>  GravityRequest => Task[GravityResponse] = { wgId => _ =>
      BRManager.getChainsetChoicesForWorkgroup(user, wgId).map {
          case Right(m) => json(m.asJson)
          case Left(_) => BadRequestResponse("fetching chainsets list failed")
        }
      }
    withParameter("wg")(fn)
  }

  // Creates a new, blank business rule named after the "name" field of the posted JSON
  def postAdd(user: User): Handler = withJsonBody { json=> _ =>
    // A missing or non-string "name" gives None. For example, {"name":"Rates"} gives
    // Some(Name("Rates")).
    val params = json.hcursor.downField("name").as[String].toOption.map(Name.apply).map(n=>n)

    params match {
      case Some(n) =>
        prepareNewBR(user, n).flatMap(cmsJson => docRoute.save(user, cmsJson))
      case None =>
        log.warn(s"Unable to add - bad json: ${json.noSpaces}")
        BadRequestResponseT
    }
  }

  /**
   * Wraps blankBR in a Task so it can be chained with docRoute.save.
   */
  def prepareNewBR(user: User, name: Name): Task[Json] = {
    Task.now(blankBR(user, name))
  }

  /**
   * A new rule starts enabled, owned by the current user, stamped with BusinessRules.Version, and
   * with an empty roles list.
   */
  def blankBR(user: User, name: Name): Json = {

    fromFields(List(
      "version" -> fromInt(BusinessRules.Version),
      "name" -> fromString(name.value),
      "owner" -> fromString(user.id),
      "access" -> fromFields(List("roles" -> EmptyArray)),
      "enabled" -> fromBoolean(true)
    ))
  }

  // Returns a function that drops the document id and sets a new name and owner
  def copy(user: User, name: Name): Json => Json = {
    import JsonProcessor._

    // Runs in order: first "_id" is removed, then "name" and "owner" are set, so the result no
    // longer carries the source document's id.
    val actions = List(
      Remove(JsonPath("_id")),
      Add(None, "name", Json.fromString(name.value)),
      Add(None, "owner", Json.fromString(user.id))
    )

    // Partially applied: the returned function waits for the JSON document to transform.
    run(actions, _)
  }

  /**
   * Launcher script for the elx-launcher.js route, filled in by ElxFrameJs. The ${...}
   * placeholders are template parameters, not Scala interpolation, because the string has no s
   * prefix.
   */
  val JSLogic: Template = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,business-rules};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)
}

object BRManagementModule {

  /**
   * Expected shape of an uploaded rule. If "access" is absent, it defaults to an empty object
   * rather than blankBR's object with "roles".
   */
  final case class UploadStructure(_id: String,
                                   version: Int,
                                   name: String,
                                   owner: String,
                                   access: Json = fromFields(Nil),
                                   enabled: Boolean,
                                   startRuleId: Json,
                                   rules: List[Json])
}
