/*
 * Serves task views over HTTP: HTML shells, JavaScript launchers that start a client-side frame
 * for one view or one user, JSON data endpoints, and POST endpoints for reordering, moving and
 * attachment changes. Every route except the code loader's is wrapped in withModUser(modId), so
 * each handler first receives the resolved user and then the request, with seg1/seg2 pulling
 * values out of the path wildcards. Creating the module starts Collections.runOnce in the
 * background on the global scheduler. The lazy vals delay the code loader, user DB and privilege
 * lookup until a request first needs them.
 */
package ambience
package task.view

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable

import com.alvator.api.AuditAPI
import com.alvator.arch.param.Template
import com.alvator.arch.{Elixir, LoggingHelper2, LogMessage}
import com.alvator.gravity.Gravity.FileUploadItem
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader, I18N, WebReply}

import framework.HtmlResponseBuilder
import gravity.GravityHelper._
import module.RouteHelper.{buildIndexHtml => indexHtml, _}
import module.{Module, NoModPrivilege, ProjectConfig, UserDB}
import task.container.MarkdownRoute.toHtml
import task.manager.ContentsManager
import task.{Attachment, Collections, Comment, MoveTask, ReorderTasks, TaskView, YMD}

class TaskViewModule(
  val projectConfig: ProjectConfig,
  val auditAppender: AuditAPI.AuditAppender
) extends Module with LoggingHelper2 with NoModPrivilege {
  val id      = "task-view"
  val name    = "Task Views"
  val url     = ""
  val modId   = "task-manager"

  /**
   * Declared before the background runToFuture call because vals initialise in order, and that
   * call takes this implicit scheduler.
   */
  implicit val scheduler:          Scheduler           = Scheduler.global

  // one-time collection setup, started in the background
  Collections.runOnce.runToFuture

  /**
   * Points the dynamic code loader at the client script and at the project's web root;
   * codeLoader.route below serves its files.
   */
  lazy             val codeLoaderOptions: CodeLoader.Options = new CodeLoader.Options {
    def WebScript: String = "js/elx-task-client-fastopt.js"
    def WebRootDir: java.io.File = projectConfig.WebRootDir
  }
  lazy             val codeLoader       = new DynamicCodeLoader(codeLoaderOptions)
  lazy             val AuditComponent   = AuditAPI.Component(id, "main")
  lazy             val userDB           = Elixir.get[UserDB]
  /**
   * Looks up the privilege named "mod-" + modId, so "mod-task-manager", falling back to an empty
   * privilege when none exists. memoize runs the lookup once and reuses the result on every later
   * getAssignees call.
   */
  lazy             val modTaskViewT = (for {
    taskView <- userDB.getPrivilege("mod-" + modId)
  } yield taskView.getOrElse(UserDB.Privilege("", "", ""))).memoize

  /**
   * substitute fills each ${...} from a lookup; viewId lands inside a JavaScript string literal,
   * so buildLauncher escapes it with jsStringContent first.
   */
  val JSViewLogic = Template("""
                           |elx = {};
                           |elx.i18n = ${i18n:ui,task};
                           |elx.parameters = ${elx-parameters};
                           |$(document).ready(function() { new ViewFrame("${viewId}"); } );
                           |""".stripMargin)

  val JSUserLogic = Template("""
                            |elx = {};
                            |elx.i18n = ${i18n:ui,task};
                            |elx.parameters = ${elx-parameters};
                            |$(document).ready(function() { new UserFrame("${username}"); } );
                            |""".stripMargin)

  /**
   * The user-specific paths are listed ahead of the patterns that begin with a wildcard, and
   * codeLoader.route is the only entry not wrapped in withModUser.
   */
  val routes: List[GravityRoute] = List(
    GravityRoute.path(Gravity.GET, "user/*/index.html", withModUser(modId)(getTaskViewByUserHtml)),
    GravityRoute.path(Gravity.GET, "user/*/elx-launcher.js", withModUser(modId)(buildUserLauncher)),
    GravityRoute.path(Gravity.GET, "user/*", withModUser(modId)(getTaskViewByUser)),
    GravityRoute.path(Gravity.GET, "user-active/*", withModUser(modId)(getActiveTaskViewByUser)),
    GravityRoute.path(Gravity.GET, "user-logs", withModUser(modId)(getUserLogs)),
    GravityRoute.path("*/index.html", withModUser(modId)(buildIndexHtml)),
    GravityRoute.path(Gravity.GET, "*/elx-launcher.js", withModUser(modId)(buildLauncher)),
    GravityRoute.path(Gravity.GET, "view/*", withModUser(modId)(getTaskView)),
    GravityRoute.path(Gravity.GET, "assignees", withModUser(modId)(getAssignees)),
    GravityRoute.path(Gravity.POST, "reorder", withModUser(modId)(postReorder)),
    GravityRoute.path(Gravity.POST, "move", withModUser(modId)(postMove)),
    GravityRoute.path(Gravity.POST, "upload-attachment/*/*", withModUser(modId)(postUploadAttachment)),
    GravityRoute.path(Gravity.POST, "delete-attachment/*/*", withModUser(modId)(postDeleteAttachment)),
    codeLoader.route
  )
  val route: Gravity.Handler = GravitySystem.fromRoutes(routes)

  /**
   * Because extras is chained with orElse, its "username" entry wins over any key of the same name
   * in the shared lookup.
   */
  def getTaskViewByUserHtml(user: UserDB.User): Gravity.Handler              = seg1 { username =>
    val extras: PartialFunction[String, String] = Map("username" -> username.value)
    request => buildUserHtml(extras.orElse(lookup(codeLoader, user, request)))(request)
  }

  def buildUserLauncher(user: UserDB.User): Gravity.Handler                  =
    seg1 { username => request =>
      // Escaped because JSUserLogic places the username inside a quoted JavaScript string.
      val extras: PartialFunction[String, String] = Map("username" -> jsStringContent(username.value))
      val lookup1                                 = extras.orElse(lookup(codeLoader, user)(request))
      Task.now(GravityResponse.javascript(JSUserLogic.substitute(lookup1.lift)))
    }

  def getTaskViewByUser(user: UserDB.User): Gravity.Handler                  =
    seg1 { username => _ =>
      // run and runActive (below) take the same arguments and differ only in which LoadUserView
      // entry point builds the JSON.
      for (uv <- LoadUserView.run(user, username.value))
        yield GravityResponse.json(uv.asJson)
    }

  def getActiveTaskViewByUser(user: UserDB.User): Gravity.Handler            =
    seg1 { username => _ =>
      for (uv <- LoadUserView.runActive(user, username.value))
        yield GravityResponse.json(uv.asJson)
    }

  def getUserLogs(user: UserDB.User): Gravity.Handler                        =
    request => {
      // The Either chain stops at the first problem. For example, if "from" is missing, the result
      // is Left("Missing parameter `from`"), "to" is never read, and the message becomes a
      // bad-request response.
      val eRequest =
        for {
          u    <- request.parameter("user").toRight("Missing parameter `user`")
          from <- request.parameter("from").toRight("Missing parameter `from`")
          fy   <- YMD(from)
          to   <- request.parameter("to").toRight("Missing parameter `to`")
          ty   <- YMD(to)
        } yield LogsManager.RequestUserLog(u, fy, ty)
      eRequest match {
        case Right(request) => LogsManager.loadLogs(user, request).map(ret => GravityResponse.json(ret.asJson))
        case Left(msg)      => Gravity.BadRequestResponseT(msg)
      }
    }

  /**
   * The template render runs inside Task, so it happens when the response task runs; buildHtml
   * returning nothing yields a 404.
   */
  def buildUserHtml(lookup: WebReply.PFSS): Gravity.Handler =
    request => {
      val language = I18N.getAcceptLanguage(request)
      Task {
        webReply.buildHtml("task-view/_user.html", language, lookup)
          .map(HtmlResponseBuilder(_))
          .getOrElse(Gravity.NotFoundResponse)
      }
    }

  def buildIndexHtml(user: UserDB.User): Gravity.Handler                     =
    seg1 { viewId =>
      val extras = Map("viewId" -> viewId.value)
      indexHtml(codeLoader, id, extras, user)
    }

  def buildLauncher(user: UserDB.User): Gravity.Handler                      =
    seg1 { viewId => request =>
      val extras: PartialFunction[String, String] = Map("viewId" -> jsStringContent(viewId.value))
      val lookup1                                 = extras.orElse(lookup(codeLoader, user)(request))
      Task.now(GravityResponse.javascript(JSViewLogic.substitute(lookup1.lift)))
    }

  private def jsStringContent(value: String): String = {
    val quoted = Json.fromString(value).noSpaces
      .replace("<", "\\u003c")
      .replace(">", "\\u003e")
      .replace("\u2028", "\\u2028")
      .replace("\u2029", "\\u2029")
    quoted.substring(1, quoted.length - 1)
  }

  def getTaskView(user: UserDB.User): Gravity.Handler                        =
    seg1 { viewId => _ =>
      for (tov <- ContentsManager.getTaskView(user, viewId.value))
        yield
          tov match {
            // circe's deepMerge adds descriptionHtml and commentsHtml to the serialized view; on a
            // key clash the augmented value wins.
            case Some(tv) => GravityResponse.json(tv.asJson deepMerge augmentTaskView(tv))
            case None     => Gravity.NotFoundResponse
          }
    }

  /**
   * Renders the part description and each comment's Markdown to HTML, keeping the comments in
   * their original order.
   */
  def augmentTaskView(tv: TaskView): Json                                   = {
    val commentsText = tv.comments.map((c: Comment) => Json.fromString(toHtml(c.text)))
    Json.obj(
      "descriptionHtml" -> Json.fromString(toHtml(tv.part.description)),
      "commentsHtml" -> Json.fromValues(commentsText)
    )
  }

  def getAssignees(user: UserDB.User): Gravity.Handler                       =
    _ =>
      for {
        mod   <- modTaskViewT
        // Names of all users holding the module privilege, sorted alphabetically and returned as a
        // JSON string array.
        users <- userDB.getUsersWithPrivilege(mod).map(_.name).toListL
      } yield GravityResponse.json(Json.fromValues(users.sorted.map(Json.fromString)))

  def postReorder(user: UserDB.User): Gravity.Handler                        =
    withJsonBody { json => _ =>
      // A body that does not decode is logged and answered with a plain bad request; postMove
      // below behaves the same way.
      json.as[ReorderTasks] match {
        case Right(reorder) => ReorderTasksLogic(user, reorder).map(toResponse)
        case Left(err)      =>
          log.error(s"Can't parse ReorderTasks: $err")
          Gravity.BadRequestResponseT
      }
    }

  def postMove(user: UserDB.User): Gravity.Handler                           =
    withJsonBody { json => _ =>
      json.as[MoveTask] match {
        case Right(move) => MoveTasksLogic(user, move).map(toResponse)
        case Left(err)   =>
          log.error(s"Can't parse MoveTask: $err")
          Gravity.BadRequestResponseT
      }
    }

  def postUploadAttachment(user: UserDB.User): Gravity.Handler               =
    seg2 { (containerId, partId) => request =>
      // Keeps only the form items named "file" that are file uploads. mapEval stores them one at a
      // time, so a failed add fails the whole request and any later files are left unprocessed; an
      // upload with no files still returns OK.
      val files = Observable.fromIterable(request.formItems.getAll("file").collect { case fui: FileUploadItem => fui })
      files
        .mapEval(file => ContentsManager.addAttachment(user, containerId.value, partId.value, file))
        .completedL
        .as(Gravity.OkResponse)
    }

  def postDeleteAttachment(user: UserDB.User): Gravity.Handler               =
    seg2 { (containerId, partId) =>
      withJsonBody { json => _ =>
        json.as[Attachment] match {
          case Right(a) => ContentsManager.deleteAttachment(user, containerId.value, partId.value, a).map(toResponse)
          case Left(err) =>
            log.error(s"postDeleteAttachment: Invalid attachment $err")
            Gravity.BadRequestResponseT("Invalid attachment")
        }
      }
    }

  /**
   * LogMessage.None becomes an empty OK and Info becomes a 200 text reply. Any other LogMessage
   * case becomes a 400 carrying its message.
   */
  def toResponse(value: LogMessage): GravityResponse =
    value match {
      case LogMessage.None      => Gravity.OkResponse
      case LogMessage.Info(msg) => GravityResponse.text(msg)
      case _                    => Gravity.BadRequestResponse(value.msg)
    }
}
