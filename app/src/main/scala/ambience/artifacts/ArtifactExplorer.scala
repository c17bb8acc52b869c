/*
 * Serves an admin module's web interface: an index page under a strict Content-Security-Policy, a
 * launcher script built from a template, a JSON artifact list, and the dynamic code loader's own
 * route. The three handlers are wrapped by withModUser with the module id and receive the user
 * from it. The routes are combined into one route lazily.
 */
package ambience
package artifacts

import ambience.api.Artifact
import ambience.framework.ElxFrameJs
import ambience.module.UserDB.User
import ambience.module._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity.{GET, Handler, Header}
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.Json

class ArtifactExplorer(val projectConfig: ProjectConfig)
  extends Module with ModuleCategory.Supplier with LoggingHelper2 {

  import ModuleCategory._
  import RouteHelper._

  val id: String = "artifact-explorer"
  val name: String = "Artifact Explorer"
  val url: String = s"artifact-explorer/index.html"

  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    def WebScript: String = "js/elx-artifact-explorer-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }

  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * Permits only same-origin resources, except that inline styles are also allowed.
   */
  val StrictCSP: Header = GravityResponse.ContentSecurityPolicy("default-src 'self'; style-src 'self' 'unsafe-inline'")

  // Adds the strict Content-Security-Policy header to every response of the handler
  def CSP(gh: Handler): Handler = request => gh(request).map(response => response withHeader StrictCSP)

  /**
   * Rendered by ElxFrameJs for elx-launcher.js; it defines a global elx object and starts
   * JSLauncher once the DOM is ready.
   */
  val JSLogic: Template = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin
  )

  lazy val route = GravitySystem fromRoutes routes

  lazy val routes = List(
    GravityRoute.path("index.html", CSP(withModUser(id) { user => buildIndexHtml(codeLoader, id, user)})),
    GravityRoute.pathOnly(GET, "elx-launcher.js", withModUser(id) { user => ElxFrameJs(codeLoader, JSLogic, user)}),
    GravityRoute.pathOnly(GET, "artifacts", withModUser(id)(getArtifacts)),
    codeLoader.route
  )

  lazy val moduleCategory: ModuleCategory = Admin

  /**
   * Ignores the request and the user, encoding each loaded artifact into one JSON array.
   */
  def getArtifacts(user: User): Handler = _ => {
    LoadArtifacts() map { list =>
      GravityResponse.json(Json.fromValues(list map Artifact.encoder.apply))
    }
  }
}
