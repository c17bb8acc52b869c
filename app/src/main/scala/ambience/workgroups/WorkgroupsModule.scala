/*
 * Wires the workgroups admin module into the web server. Construction registers the module and the
 * artifact supplier; the route list then serves the client page and launcher script, lists
 * workgroups and their artifacts, accepts uploads, and hands bulk and document requests to
 * helpers. All data work goes through one lazily built WorkgroupsManager, which the document and
 * bulk routes share. The catch-all document route sits last, after the specific paths.
 */
package ambience
package workgroups

import ambience.api.WorkgroupsAPI
import ambience.api.WorkgroupsAPI._
import ambience.codex._
import ambience.framework.ElxFrameJs
import ambience.gravity.GravityHelper.seg1
import ambience.module.RouteHelper._
import ambience.module._
import ambience.module.UserDB.User
import ambience.workgroups.UploadHandler.handleUpload
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity.{Handler => GravityHandler, _}
import com.alvator.gravity._
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe._
import io.circe.syntax._
import monix.eval.Task

/**
 * Shape of an uploaded workgroup; access defaults to an empty JSON object.
 */
final case class WorkgroupsUploadStructure(_id: String,
                                           version: Int,
                                           name: String,
                                           access: Json = Json.fromFields(Nil),
                                           artifactLists: List[ArtifactList])

class WorkgroupsModule(projectConfig: ProjectConfig, val auditAppender: AuditAppender)
    extends Module with WorkgroupsAPI with ModuleCategory.Supplier with LoggingHelper2  {

  val id = "workgroups"
  val name = "Workgroups"
  val url = id + "/index.html"
  val config = projectConfig
  val moduleCategory: ModuleCategory = ModuleCategory.Admin

  /**
    * Register this module as a singleton instance,
    * along with the artifact supplier.
    */
  Elixir.registerInstance[WorkgroupsModule](this)
  // Registered under both its own type and the API trait, so a lookup by either type yields this
  // same instance.
  Elixir.registerInstance[WorkgroupsAPI](this)
  ArtifactSupplier.register()

  /**
   * The ${...} markers are template parameters filled in later, not Scala interpolation, since the
   * string has no s prefix.
   */
  val JSLogic = Template(
    """
                             |elx = {};
                             |elx.i18n = ${i18n:ui,workgroups};
                             |elx.parameters = ${elx-parameters};
                             |$(document).ready(function() { new JSLauncher(); } );
                             |""".stripMargin
  )

  lazy val codeLoaderOptions: CodeLoader.Options =
    new CodeLoader.Options {
      // With id "workgroups" this resolves to js/elx-workgroups-client-fastopt.js.
      override def WebScript = s"js/elx-$id-client-fastopt.js"
      override def WebRootDir = projectConfig.WebRootDir
    }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = Component(id, "main")

  lazy val workgroupsManager = new WorkgroupsManager(this)
  lazy val docRouteForWorkgroups = new UUIDDocumentRoute(workgroupsManager, "mod-workgroups")
  /**
   * Sorted by id so listings come out in a stable order.
   */
  lazy val artifactSuppliers = WorkgroupsAPI.artifactSuppliers.sortBy(_.id)
  lazy val bulkRoute = new BulkRoute("workgroups", workgroupsManager.cltnT)

  lazy val route: GravityHandler = GravitySystem.fromRoutes(routes)

  lazy val routes: List[GravityRoute] =
    List(
      GravityRoute.path(GET, "index.html",
        withModUser(id) { buildIndexHtml(codeLoader, id) }
      ),
      GravityRoute.pathOnly(GET, "elx-launcher.js",
        withModUser(id) { ElxFrameJs.apply(codeLoader, JSLogic) }
      ),
      GravityRoute.path(GET, "all", withUser { listAll }),
      GravityRoute.path(GET, "all-artifacts/*", withUser { listAllArtifacts }),
      GravityRoute.path(POST, "upload", withModUser(id) { postUpload(false) }),
      GravityRoute.path(POST, "upload-zip", withModUser(id) { postUpload(true) }),
      GravityRoute.pathPrefix("bulk", bulkRoute.handler),
      // The following routes are not protected
      codeLoader.route,
      // The following routes have their own access control
      GravityRoute.all(
        withModUser(id) { docRouteForWorkgroups.route(_).handler }
      )
    )

  /**
   * seg1 passes the single path segment after all-artifacts/ as the workgroup uuid.
   */
  def listAllArtifacts(user: User): GravityHandler = seg1 { uuid =>
    workgroupsManager.listAllArtifacts(user, uuid.value)
  }

  def listAll(user: User): GravityHandler = { _ =>
    workgroupsManager.all(user).map(_.asJson).map(GravityResponse.json(_))
  }

  override def all(user: User): Task[List[IdName]] = workgroupsManager.all(user)

  /**
   * The zip flag is the only difference between the upload and upload-zip routes. The name field
   * is checked first, so a request missing both name and file reports the missing name.
   */
  def postUpload(zip: Boolean)(user: User): GravityHandler = { req =>
    req.formParameter("name")
      .map { name =>
        // Only the exact string "true" enables overwrite; "TRUE", "1" or a missing field all give
        // false.
        val overwrite = req.formParameter("overwrite").getOrElse("false") == "true"
        log.info(s"upload by ${user.name} parameters: name=$name, overwrite=$overwrite")
        req.formItems.get("file") match {
          case Some(file: FileUploadItem) =>
            handleUpload(user, zip, file.data.bytes, Some(name), overwrite)
          // Covers both an absent file item and one that is not a FileUploadItem.
          case _ =>
            BadRequestResponseT("Can't read file")
        }
      }
      .getOrElse {
        BadRequestResponseT("Missing form item 'name'")
      }
  }
}
