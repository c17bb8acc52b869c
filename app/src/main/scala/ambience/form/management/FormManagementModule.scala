/*
 * Serves a form-editing module over HTTP: every route except the bulk and code-loader routes runs
 * inside withModUser, and the catch-all document route sits at the end of the list. The index page
 * and launcher script come from a dynamic code loader, form JSON is fetched by id, and uploads go
 * to UploadHandler. Creating a form flows from postAdd through prepareNewForm, which builds a
 * blank form or rewrites a copy of an existing one, then saves it through docRouteForForms. The
 * manager, routes and loader are lazy vals, so they are built only on first use.
 */
package ambience.form.management

import ambience.arch.Arch
import ambience.codex.BulkRoute
import ambience.form.{FormId, FormName}
import ambience.framework.{ElxFrameJs, UUIDDocumentRoute2}
import ambience.gravity.GravityHelper
import ambience.module.PrivilegeSupplier.Privilege
import ambience.module.RouteHelper.{buildIndexHtml, withModUser}
import ambience.module.UserDB.User
import ambience.module.{Module, PrivilegeSupplier, ProjectConfig}
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.coredata.JsonProcessor
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.CodeLoader.Options
import com.alvator.webserver.DynamicCodeLoader
import io.circe.Json
import monix.eval.Task

import scala.util.Try

object FormManagementModule {

  /**
   * The access field defaults to an empty JSON object, so it can be left out when constructing the
   * value.
   */
  final case class FormUploadStructure(_id:String, version:Int, name:String, owner:String, access:Json = Json.fromFields(Nil), enabled:Boolean, properties:Json, nextIndex:Int, items:List[Json], rules:List[Json])

}

class FormManagementModule(projectConfig:ProjectConfig, val mongoDB:MongoDB, val auditAppender:AuditAppender) extends Module with PrivilegeSupplier with LoggingHelper2 {

  val id = "form"

  val name = "Forms"

  val url = s"$id/index.html"

  val EmptyArray = Json.fromValues(Nil)

  val EmptyObject = Json.fromFields(Nil)

  def requiredPrivileges = List(Privilege("mod-form-edit", "Allowed to edit form metadata (eg. role access)"))

  val workgroupSupport = new WorkgroupSupport(this)

  // Try discards any exception from registration, so the module is still constructed if
  // registering fails.
  Try(Elixir.registerInstance(this)) // Make this module visible

  lazy val formManager = new FormManager(this)

  /**
   * Uses the same privilege name that requiredPrivileges declares, so editing through this route
   * needs that privilege.
   */
  lazy val docRouteForForms = new UUIDDocumentRoute2(formManager, "mod-form-edit")

  lazy val bulkRoute = BulkRoute("form", ambience.form.Collections.formsT)

  lazy val codeLoaderOptions = new Options {
    def WebScript = "js/elx-form-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = Component(id, "main")

  lazy val route:Handler = GravitySystem.fromRoutes(routes)

  lazy val routes = List(
    GravityRoute.path(GET, "index.html") { withModUser(id) { user =>
      buildIndexHtml(codeLoader, id, user)
    }},
    GravityRoute.pathOnly(GET, "elx-launcher.js") { withModUser(id) { user =>
      ElxFrameJs(codeLoader, JSLogic, user)
    }},
    GravityRoute.path(GET, "data/*") { withModUser(id) { user =>
      getDataSeg(user)
    }},
    GravityRoute.path(POST, "add") { withModUser(id) { user ⇒
      postAdd(user)
    }},
    GravityRoute.path(POST, "upload") { withModUser(id) { user ⇒
      UploadHandler.postUpload(user)
    }},
    GravityRoute.path(POST, "upload-zip") { withModUser(id) { user ⇒
      UploadHandler.postUploadZip(user)
    }},
    GravityRoute.pathPrefix("bulk")(bulkRoute.handler),
    codeLoader.route,
    GravityRoute.all { withModUser(id) { user ⇒
      docRouteForForms.route(user).handler
    }}
  )

  /**
   * In the raw interpolator a doubled dollar sign becomes a single one, so the output holds
   * template placeholders like ${i18n:ui,form} and a plain $( call for the page script.
   */
  val JSLogic = Template(
    raw"""
                           |elx = {};
                           |elx.i18n = $${i18n:ui,form};
                           |elx.parameters = $${elx-parameters};
                           |$$(document).ready(function() { new JSLauncher(); } );
                           |""".stripMargin)

  /** @return expanded form with defaults */
  def prepareNewForm(user: User, fname:FormName, workgroupId: String, copyFrom:FormId):Task[Json] =
    // An empty copyFrom id skips the lookup; if the lookup finds no form, a warning is logged and
    // a blank form is returned instead, so this Task yields a form even when the source id is
    // unknown.
    if (copyFrom.value.isEmpty) Task.now(blankForm(user, fname, workgroupId))
    else formManager.get(user, copyFrom.value).map { reply ⇒
      reply.map(copy(user, fname, workgroupId)) getOrElse {
        log.warn(s"Can't locate form $copyFrom, using blank")
        blankForm(user, fname, workgroupId)
      }
    }

  def blankForm(user: User, fname:FormName, workgroupId: String):Json = {
    val root = Json.obj(
      "index" -> Json.fromInt(0),
      "itemType" -> Json.fromString("root"),
      "id" -> Json.fromString("root"),
      "label" -> Json.fromString(s"${fname.value}"),
      "labelMode" -> Json.fromString("vertical")
    )

    // nextIndex starts at 1 because the single root item already uses index 0.
    val ret = Json.fromFields(List(
      "version" -> Json.fromInt(1),
      "name" -> Json.fromString(s"${fname.value}"),
      "owner" -> Json.fromString(user.id),
      "workgroups" -> workgroupJsonArray(workgroupId),
      "access" -> Json.fromFields(List("roles" -> EmptyArray)),
      "enabled" -> Json.fromBoolean(true),
      "properties" -> EmptyObject,
      "nextIndex" -> Json.fromInt(1),
      "items" -> Json.fromValues(List(root)),
      "rules" -> EmptyArray
    ))
    log.info("Blank Form: " + ret.spaces2)
    ret
  }

  def copy(user: User, fname:FormName, workgroupId: String):Json => Json = {

    import JsonProcessor._

    // Drops the source form's _id so the copy does not keep its identity, then sets name, owner
    // and workgroups for the new form.
    val actions = List(
      Remove(JsonPath("_id")),
      Add(None, "name", Json.fromString(fname.value)),
      Add(None, "owner", Json.fromString(user.id)),
      Add(None, "workgroups", workgroupJsonArray(workgroupId))
    )
    json => run(actions, json)
  }

  def workgroupJsonArray(workgroupId: String): Json = Json.fromValues(Arch.opts(workgroupId).toList.map(Json.fromString))

  /**
   * The segment after data/ is used as the form id; a missing form gives a 404 response rather
   * than an error.
   */
  def getDataSeg(user: User): Handler = GravityHelper.seg1 { segment => _ =>
    formManager.get(user, segment.value) map {
      case Some(json) => GravityResponse.json(json)
      case None => NotFoundResponse()
    }
  }

  /** add form */
  def postAdd(user: User): Handler = GravityHelper.withJsonBody { json => _ =>
    import cats.implicits._
    // name and copyFrom must both be strings, or the whole result is None; workgroupId falls back
    // to an empty string. For example, {"name":"A"} with no copyFrom is rejected, while
    // {"name":"A","copyFrom":""} produces a blank form.
    val params = for {
      name <- json.hcursor.downField("name").as[String].toOption.map(FormName(_))
      workgroupId <- Some(json.hcursor.downField("workgroupId").as[String].toOption.getOrElse(""))
      copyFrom <- json.hcursor.downField("copyFrom").as[String].toOption.map(FormId(_))
    } yield (name, workgroupId, copyFrom)

    params match {
      case Some((name, workgroupId, copyFrom)) =>
        prepareNewForm(user, name, workgroupId, copyFrom).flatMap { formJson =>
          docRouteForForms.save(user, formJson)
        }
      // Any missing or non-string required field ends here, and the raw body is logged.
      case None =>
        log.warn(s"Unable to add - bad json: ${json.noSpaces}")
        BadRequestResponseT
    }
  }

}
