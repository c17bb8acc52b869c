/*
 * Serves the lifecycle web page, its launcher script and the restart endpoints, and picks the
 * Lifecycle implementation while the module is being constructed. On non-Windows hosts a libc
 * probe decides between LifecycleAPI and the NoLifecycle fallback. isRestartable later reads
 * whichever one was registered. The page, launcher and restart handlers all share one memoized
 * session id. An accepted restart request forces a new session id, while the configured
 * restart-code path schedules a process restart one second after replying.
 */
package ambience
package lifecycle

import java.io.File

import api._
import com.alvator.arch.Elixir
import scala.concurrent.duration._
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.execution.Scheduler
import com.alvator.arch.param.Template
import com.alvator.gravity.Gravity._
import module._
import com.alvator.webserver._
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import restarter.{GNUCLibrary, UnixRestarter}

class LifecycleModule(val projectConfig: ambience.module.ProjectConfig,
                      webReply: com.alvator.webserver.WebReply)
  extends Module with LoggingHelper2 {
  self =>

  val id   = "lifecycle"
  val name = "System Lifecycle"
  val url  = "lifecycle/index.html"

  implicit val scheduler : Scheduler = Scheduler.global

  type T[A] = Task[A]
  val T = Task
  import projectConfig._

  /**
   * The property value is upper-cased, so any capitalisation of "windows" in the OS name matches.
   */
  val isWindows =
    System.getProperty("os.name")
      .toUpperCase(java.util.Locale.getDefault)
      .contains("WINDOWS")

  // Registration runs in the constructor, so it happens before the lazy isRestartable first calls
  // Elixir.get[Lifecycle].
  if (isWindows) {
    self.log.info("Registering Default Lifecycle for Windows")
    Elixir.registerInstance[Lifecycle](NoLifecycle)
  }
  else {
    try {
      // Its result is discarded and it serves only as a probe: if loading or calling libc throws
      // anything, the catch below registers NoLifecycle instead.
      GNUCLibrary.LIBC.strerror(0);
      self.log.info("Registering Restartable Lifecycle")
      Elixir.registerInstance[Lifecycle](LifecycleAPI)
    }
    catch {
      case t: Throwable =>
        self.log.info("Cannot obtain restart hooks: " + t)
        self.log.info("Registering Default Lifecycle")
        Elixir.registerInstance[Lifecycle](NoLifecycle)
    }
  }

  val monitor = new SessionIdMonitor(this)

  /**
   * The ${...} placeholders are filled by buildLauncher, with isRestartable and sessionId taken
   * from its extras map.
   */
  val JSLogic  = Template(
    """
    |elx = {};
    |elx.i18n = {
    |};
    |elx.parameters = ${elx-parameters};
    |$(document).ready(function() { new Frame(${isRestartable},"${sessionId}"); } );
    |""".stripMargin
  )

  import RouteHelper.withModUser

  /**
   * Memoized on success, so the session id is fetched once and every handler below sees that same value.
   */
  lazy val tSessionId = SessionId.getSessionId().memoizeOnSuccess

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript  = "js/elx-lifecycle-client-fastopt.js"
    def WebRootDir : File = projectConfig.WebRootDir
  }
  lazy val codeLoader = new DefaultCodeLoader(codeLoaderOptions)

  lazy val isRestartable       = Elixir.get[Lifecycle].isRestartSupported
  lazy val RestartCode         = config.getString("ambience.lifecycle.web.restart-code")
  /**
   * The restart-code route only restarts when the registered Lifecycle supports restarts and the
   * config flag is true.
   */
  lazy val RestartEnabled      = isRestartable && config.getBoolean("ambience.lifecycle.web.restart-enabled")

  def buildIndexHtml(user : UserDB.User) : Handler =
    request => tSessionId.flatMap { sessionId =>
      val extras = Map("isRestartable" -> isRestartable.toString,
                       "sessionId"     -> sessionId.value)
      RouteHelper.buildIndexHtml(codeLoader, id, extras, user)(request)
    }

  def buildLauncher(user : UserDB.User) : Handler =
    request => tSessionId.map { sessionId =>
      val extras = Map("isRestartable" -> isRestartable.toString,
                       "sessionId"     -> sessionId.value)
      // Because orElse tries extras first, isRestartable and sessionId override any same-named
      // keys from RouteHelper.lookup, and lift turns misses into None.
      val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
      GravityResponse.javascript(JSLogic.substitute(lookup.lift))
    }

  def restartCodeHandler: Handler =
    // The empty response is returned at once, while the restart runs later on the global scheduler
    // and its future is never awaited.
    _ => if (RestartEnabled) {
      self.log.info("Restart using restart-code");
      // restart in the background after one second
      Task { (new UnixRestarter).restart() }.delayExecution(FiniteDuration(1, SECONDS)).runToFuture(Scheduler.global);
      Task.now(GravityResponse())
    }
    else {
      self.log.warn("Restart using restart-code disabled");
      // When disabled, the route stays registered but answers with a bad request.
      BadRequestResponseT
    }

  def restartHandler(user : UserDB.User) : Handler =
    request =>
      // Only the sessionId the page received from the launcher is accepted, so a missing parameter
      // is rejected here before any comparison.
      request.parameter("sessionId") match {
        case Some(sessionId) => doRestart(user, sessionId)
        case None            => BadRequestResponseT("Missing parameter 'sessionId'")
      }

  def doRestart(user : UserDB.User, sessionId : String) : Task[GravityResponse] =
    tSessionId.flatMap(existing =>
      if (existing == SessionId(sessionId)) {
        self.log.info(s"Restart request by ${user.name} with sessionId ${sessionId} accepted")
        for {
          sid <- SessionId.forceNewSessionId()
        } yield {
          self.log.info("New sessionId is " + sid)
          GravityResponse()
        }
      }
      else {
        self.log.warn(s"Restart request by ${user.name} with sessionId ${sessionId} rejected")
        BadRequestResponseT
      }
    )

  lazy val route = GravitySystem.fromRoutes(routes)
  /**
   * The restart-code path comes from config, and unlike index.html, the launcher and restart, it
   * is not wrapped in withModUser.
   */
  lazy val routes : List[GravityRoute] = List(
    GravityRoute.path(     "index.html",     withModUser(id,   buildIndexHtml)),
    GravityRoute.pathOnly( GET, "elx-launcher.js",  withModUser(id, buildLauncher)),
    GravityRoute.path(     RestartCode,      restartCodeHandler),
    GravityRoute.pathOnly( POST, "restart", withModUser(id,   restartHandler)),
    GravityRoute.path(     "download",                OkHandler),
    codeLoader.route
  )
}
