/*
 * Wires the ownership module into the Gravity web server by declaring its identity, the privilege
 * it offers and the routes it serves. Every route wraps its handler in withModUser, which passes
 * the User on; the reassignment-choices and fix-owners routes pass AdminUser rather than the
 * module id. The named paths come first, then the code loader's route, then a catch-all that uses
 * GenericHandler's combined route over MongoDB and the ownership config.
 */
package ambience
package ownership

import framework.ElxFrameJs
import gravity.GravityHelper.parameter
import module.RouteHelper.{buildIndexHtml, withModUser}
import module.UserDB.User
import module.{Module, PrivilegeSupplier}

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity._
import com.alvator.mongodb.MongoDB
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

class OwnershipModule(projectConfig: module.ProjectConfig, val mongoDB: MongoDB)
  extends Module with PrivilegeSupplier with LoggingHelper2 {
  import OwnershipModule._

  val id: String =   "ownership"
  val name: String = "Ownership"
  /**
   * Resolves to "ownership/index.html", the page served by the first route.
   */
  val url: String =  s"$id/index.html"

  val AdminUser: String = "ownership-admin"

  lazy val ownershipConfig: OwnershipConfig = new OwnershipConfig(projectConfig.pc)

  lazy val combinedRoute: User => Handler = GenericHandler.buildRoute(mongoDB, ownershipConfig)

  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    // Yields "js/elx-ownership-client-fastopt.js"; the project's web root is supplied alongside
    // it.
    override def WebScript: String =  "js/elx-" + id + "-client-fastopt.js"
    override def WebRootDir: java.io.File =  projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  def requiredPrivileges: List[PrivilegeSupplier.Privilege] = List(
    PrivilegeSupplier.Privilege(
      AdminPrivilege, "Allows ownership reassignment regardless of current ownership"),
  )

  lazy val route: Handler = GravitySystem.fromRoutes(routes)

  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path("index.html", withModUser(id) { buildIndexHtml(codeLoader, id) }),
    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", withModUser(id) { ElxFrameJs(codeLoader, JSLogic) }),

    GravityRoute.path("tabs", withModUser(id) { getTabs }),
    GravityRoute.path("reassignment-choices", withModUser(AdminUser) { getReassignmentChoices }),
    GravityRoute.path(Gravity.POST, "fix-owners", withModUser(AdminUser) { postFixOwners }),

    codeLoader.route,
    GravityRoute.all { withModUser(id) { combinedRoute } },
  )

  // Bootstrap script served as elx-launcher.js
  val JSLogic: Template = Template("""
                             |elx = {};
                             |elx.i18n = ${i18n:ui,ownership};
                             |elx.parameters = ${elx-parameters};
                             |$(document).ready(function() { new JSLauncher(); } );
                             |""".stripMargin)

  /**
   * Task now wraps a response built at once: the user's tabs from the config are mapped to client
   * form and sent as a JSON array.
   */
  def getTabs(user: User): Handler = _ => Task now GravityResponse.json {
    ownershipConfig.tabsForUser(user).map(_.asClientTab).asJson
  }

  /**
   * Reads the request's id parameter and passes it, this module and the user to FixOwners; a count
   * of 3 becomes the text "Fixed 3 artifacts".
   */
  def postFixOwners(user: User): Handler = parameter("id") { id => _ =>
    FixOwners(this, user, id) map { count => GravityResponse.text(s"Fixed $count artifacts") }
  }

  def getReassignmentChoices(user: User): Handler = _ => ReassignmentChoices()
}

object OwnershipModule {

  /**
   * Listed by requiredPrivileges; this is a different string from AdminUser.
   */
  val AdminPrivilege = "mod-ownership-admin"

  def jsonResponse(json: io.circe.Json): GravityResponse = GravityResponse json json

}
