/*
 * Runs the "text-templates" management module, which serves its browser client, the launcher
 * script, upload endpoints, a bulk route over the template collection and a shared document route.
 * The code loader feeds both the index page and the launcher script. Every route is wrapped in
 * `withModUser(id)` except the bulk and code-loader routes.
 */
package ambience.text.templates

import ambience.codex.BulkRoute
import ambience.framework.{ElxFrameJs, SharedManager, SharedRoute}
import ambience.module.{Module, ProjectConfig}
import ambience.module.RouteHelper.{buildIndexHtml, withModUser}
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.codex.{CodexDB, CodexFilter}
import com.alvator.gravity.Gravity.{GET, NotFoundHandler, POST}
import com.alvator.gravity.GravityRoute.{all, path, pathOnly, pathPrefix}
import com.alvator.gravity.{GravityRoute, GravitySystem}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import monix.execution.Scheduler

class ManagementModule(projectConfig: ProjectConfig, codexDB: CodexDB) extends Module with LoggingHelper2 {

  val id = "text-templates"
  val name = "Text Templates"
  val url = s"$id/index.html"
  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * Shared documents are grouped under "Text-Templates" and use the ".text-template.json" suffix.
   */
  lazy val docRoute = new SharedRoute(new SharedManager("Text-Templates", ".text-template.json"))

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript = "js/elx-text-templates-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * Enable, role and workgroup changes answer not-found, and the read and write filters admit
   * every record for every user.
   */
  lazy val bulkRoute = new BulkRoute(id, Collections.textTemplatesT) {
    override def setEnabled(user: User) = NotFoundHandler
    override def setRoles(user: User) = NotFoundHandler
    override def setWorkgroups(user: User) = NotFoundHandler
    override def userReadAccessFilter(user: User) = CodexFilter.All
    override def userWriteAccessFilter(user: User) = CodexFilter.All
    override def nameField = "_id"
  }

  lazy val route = GravitySystem.fromRoutes(routes)

  import Template._
  /**
   * Served by the elx-launcher.js route, this script sets up the `elx` globals and then starts
   * `JSLauncher` once the page is ready.
   */
  val JSLogic = Template(
      """
      |elx = {};
      |elx.i18n = ${i18n:ui,text-templates};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

  /**
   * The catch-all `all` entry comes after every specific path.
   */
  lazy val routes: List[GravityRoute] = List(
    path("index.html", withModUser(id)(buildIndexHtml(codeLoader, id, _))),
    pathOnly(GET, "elx-launcher.js", withModUser(id)(ElxFrameJs(codeLoader, JSLogic, _))),
    pathOnly(POST, "upload", withModUser(id)(UploadHandler.postUpload)),
    pathOnly(POST, "upload-zip", withModUser(id)(UploadHandler.postUploadZip)),
    pathPrefix("bulk", bulkRoute.handler),
    codeLoader.route,
    all(withModUser(id)(docRoute.route(_).handler))
  )
}

object ManagementModule {
  /**
   * `_id` also acts as the record name, since the bulk route's `nameField` is "_id".
   */
  final case class TemplateFile (_id: String, description: String, content: String)
}
