/*
 * Sets up the lookup admin module. It serves a dynamically loaded JavaScript client through an
 * index page and a launcher script, exposes a maintenance-mode switch and module-visibility
 * endpoints, and mounts the color, constant and regex sub-routes. The companion object holds the
 * module id and two schedulers. Building the class registers ColorRoute with ColorsRegistry, and
 * also builds the route, which forces codeLoader and so reads projectConfig's web root right away.
 */
package ambience
package lookup

import ambience.framework.ElxFrameJs
import ambience.lookup.color.ColorRoute
import ambience.lookup.constant.ConstantRoute
import ambience.lookup.regex.RegExRoute
import ambience.module.{ MaintenanceMode, Module, ModuleCategory, ProjectConfig, RouteHelper }
import ambience.module.ModuleCategory.Admin
import ambience.module.RouteHelper._
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.codex.CodexDB
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{ Gravity, GravityResponse, GravityRoute, GravitySystem }
import com.alvator.ui.ColorsRegistry
import com.alvator.webserver.{ CodeLoader, DynamicCodeLoader }
import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.schedulers.SchedulerService

object LookupModule {
  val id = "lookup"

  /**
   * Binds this module's id, so callers supply only the per-user handler.
   */
  def withModUser(fn: User => Handler): Handler = RouteHelper.withModUser(id)(fn)

  lazy val shortIO: Scheduler   = Scheduler.global
  /**
   * Created only on first access, so the named "lookup" pool exists only if something uses it.
   */
  lazy val io:      SchedulerService = Scheduler.io("lookup")
}

class LookupModule ( projectConfig: ProjectConfig
                   , codexDB:       CodexDB
                   , auditAppender: AuditAppender
                   ) extends Module with ModuleCategory.Supplier with LoggingHelper2 {

  val id   : String = LookupModule.id
  val name : String = "Lookup"
  val url  : String = s"$id/index.html"

  ColorsRegistry.register(ColorRoute)
  
  override def moduleCategory: ModuleCategory = Admin

  /**
   * WebScript is derived from the id, so for "lookup" it is js/elx-lookup-client-fastopt.js under
   * projectConfig's web root.
   */
  lazy val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    def WebScript  = s"js/elx-$id-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }
  lazy val codeLoader: DynamicCodeLoader = new DynamicCodeLoader(codeLoaderOptions)

  /**
   * The ${...} placeholders are left for the template to fill, and the page starts JSLauncher once
   * the document is ready.
   */
  val JSLogic = Template(
    """
      |elx = {};
      |elx.i18n = ${i18n:ui,lookup};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new JSLauncher(); } );
      |""".stripMargin)

  /*-- Maintenance Mode ---------------------------------------------------------------------------------------------*/

  def getMaintenanceMode(user: User): Handler = _ => {
    // Answers the plain text "true" or "false". The user is not consulted, so any user the route
    // admits may read it.
    Task(GravityResponse.text(String.valueOf(MaintenanceMode.isEnabled)))
  }

  def postMaintenanceMode(newValue: Boolean)(user: User): Handler = _ => {
    // Only users holding mod-maintainer may switch the mode, and others get a bad-request
    // response.
    if (user.privileges.contains("mod-maintainer")) {
      // A request that matches the current state returns OK with no audit entry. For example,
      // posting "on" while already enabled changes nothing.
      if (MaintenanceMode.isEnabled != newValue) {
        auditAppender.append(AuditMessage(
          user      = user.name,
          component = Component(id, "Maintenance"),
          action    = Success("MaintenanceMode", if (newValue) "Started" else "Stopped")
        ))
        // The audit entry is appended before the switch is applied.
        MaintenanceMode.setEnabledT(newValue).as(OkResponse)
      } else OkResponseT
    } else BadRequestResponseT("Insufficient privilege to alter maintenance mode")
  }

  /*-- Routes -------------------------------------------------------------------------------------------------------*/

  import Gravity.{GET,POST}
  
  /**
   * Reading hidden modules needs only a logged-in user, while changing them requires a module
   * user.
   */
  val route = GravitySystem.fromRoutes(List(
    codeLoader.route,
    GravityRoute.path("index.html", withModUser(id) { user => buildIndexHtml(codeLoader, id, user) }),
    GET  / "elx-launcher.js"      -*> withModUser(id) { ElxFrameJs(codeLoader, JSLogic, _) },
    GET  / "maintenance-mode"     --> withModUser(id) { getMaintenanceMode },
    POST / "maintenance-mode-on"  --> withModUser(id) { postMaintenanceMode(true)  },
    POST / "maintenance-mode-off" --> withModUser(id) { postMaintenanceMode(false) },
    GET  / "modules-hidden"       --> withUser    { ModuleVisibility.getModulesHidden },
    POST / "modules-hidden"       --> withModUser(id) { ModuleVisibility.postModulesHidden },
    "color"    |-->  ColorRoute.route,
    "constant" |--> ConstantRoute.route,
    "regex"    |--> RegExRoute.route
  ))

}
