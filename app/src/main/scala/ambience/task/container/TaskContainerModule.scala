/*
 * Serves the task-lists web module by building a list of routes and merging them into one handler.
 * Each route's handler gets a user from RouteHelper.withModUser for this module's id. The client
 * script comes from a dynamic code loader, which also adds its own route, and the remaining
 * requests go to a container route. Construction also starts Collections.runOnce on the global
 * scheduler, and the module adds a markdown route and one privilege.
 */
package ambience
package task
package container

import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity.Segment
import framework._
import module._
import com.alvator.api.AuditAPI
import com.alvator.arch._
import com.alvator.gravity._
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}

import java.io.File

class TaskContainerModule(projectConfig: ProjectConfig, val auditAppender: AuditAPI.AuditAppender)
  extends Module with ExtraRouteSupplier
    with PrivilegeSupplier
    with LoggingHelper2 {

  val id = "task-lists"

  val name = "Task Lists"

  // Default page to render for this module.
  val url: String = "task-lists/index.html"

  /**
   * Must stay above the runOnce call. Class fields initialize top to bottom and runToFuture takes
   * this scheduler implicitly, so moving it lower would pass an uninitialized value.
   */
  implicit val scheduler: monix.execution.Scheduler = monix.execution.Scheduler.global

  // always have this running once we're instantiated
  Collections.runOnce.runToFuture

  /**
   * Lazy, so projectConfig.WebRootDir is read only when the loader is first needed.
   */
  lazy val codeLoaderOptions = new CodeLoader.Options {
    override def WebScript: String = "js/elx-task-client-fastopt.js"

    override def WebRootDir: File = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = AuditAPI.Component(id, "main")

  lazy val containerRoute = new ContainerRoute(this)

  /**
   * Script text for elx-launcher.js, passed to ElxFrameJs along with the requesting user.
   */
  val JSLogic = Template(
    """
                           |elx = {};
                           |elx.i18n = ${i18n:ui,task};
                           |elx.parameters = ${elx-parameters};
                           |$(document).ready(function() { new ContainerFrame(); } );
                           |""".stripMargin)

  val routes = List(

    GravityRoute.path("index.html", RouteHelper.withModUser(id) { user =>
      RouteHelper.buildIndexHtml(codeLoader, id, user)
    }),

    GravityRoute.pathOnly(Gravity.GET, "elx-launcher.js", RouteHelper.withModUser(id) { user =>
      ElxFrameJs(codeLoader, JSLogic, user)
    }),

    GravityRoute.path(Gravity.POST, "upload-image", RouteHelper.withModUser(id) { user =>
      ImageUploader(user)
    }),

    codeLoader.route,

    GravityRoute.all(RouteHelper.withModUser(id) { user => request =>
      // Placed last, after the named paths and the code loader's route; it hands both the user and
      // the raw request to containerRoute.
      containerRoute.run(user)(request)
    }))

  val route: Gravity.Handler = GravitySystem.fromRoutes(routes)

  //
  // ExtraRouteSupplier
  //

  def extraRoutes: List[ExtraRouteSupplier.ExtraRoute] = List(ExtraRouteSupplier.ExtraRoute(Segment("markdown"), MarkdownRoute))

  //
  // PrivilegeSupplier
  //

  def requiredPrivileges = List(PrivilegeSupplier.Privilege("mod-task-lists-etl", "Allows ETL access to all task lists"))
}
