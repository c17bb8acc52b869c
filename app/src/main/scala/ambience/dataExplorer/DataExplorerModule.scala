/*
 * Defines the data-explorer web module: its id, display name and entry URL, plus a Gravity handler
 * built from a route list. Every route except the code loader's own is wrapped in withModUser(id).
 * The index page and the launcher script are built from a lazily created DynamicCodeLoader, which
 * uses the project's web root and the client script.
 */
package ambience
package dataExplorer

import module.RouteHelper.withModUser
import framework.ElxFrameJs
import module.{Module, ProjectConfig}

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.gravity._
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}

import java.io.File
import module.RouteHelper

class DataExplorerModule(projectConfig: ProjectConfig)
    extends Module with LoggingHelper2 {

  override val id: String = "data-explorer"
  override val name: String = "Data Explorer"
  override val url: String = s"$id/index.html"

  /**
   * Launcher script template passed to ElxFrameJs for elx-launcher.js. Once the page is ready, it
   * starts ExplorerJSLauncher.
   */
  val JSLogic: Template =
    Template(
      """
      |elx = {};
      |elx.i18n = ${i18n:ui,data-explorer};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new ExplorerJSLauncher(); } );
      |""".stripMargin)

  override lazy val route: Gravity.Handler =
    GravitySystem.fromRoutes(routes)

  /**
   * Only elx-launcher.js is limited to GET; the other paths use GravityRoute.path, and
   * codeLoader.route comes last.
   */
  lazy val routes = List(
    GravityRoute.path("index.html", withModUser(id)(RouteHelper.buildIndexHtml(codeLoader, id))),
    GravityRoute.path("datasets", withModUser(id)(ExplorerRoute.getDatasets)),
    GravityRoute.path("columns/*", withModUser(id)(ExplorerRoute.columns)),
    GravityRoute.path("validate-all/*", withModUser(id)(ExplorerRoute.validateWhole)),
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", withModUser(id)(ElxFrameJs(codeLoader, JSLogic))),
    codeLoader.route
  )

  lazy val codeLoader: DynamicCodeLoader =
    new DynamicCodeLoader(codeLoaderOptions)

  lazy val codeLoaderOptions: CodeLoader.Options =
    new CodeLoader.Options {
      override def WebScript: String = "js/elx-data-explorer-client-fastopt.js"
      override def WebRootDir: File = projectConfig.WebRootDir
    }
}
