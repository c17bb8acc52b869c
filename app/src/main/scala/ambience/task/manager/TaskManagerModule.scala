/*
 * Serves the task manager's web pages and JSON endpoints. Every route except codeLoader.route is
 * wrapped in withModUser(id), so each handler gets the requesting user. Handlers delegate to
 * ContentsManager, PartDeleter, CommentsManager and the watcher and history helpers, then turn
 * their results into OK, JSON or BadRequest responses. Building the module publishes it as the
 * companion's shared instance and starts Collections.runOnce. The lazily built code loader feeds
 * both the index page and the launcher script, which fills the JSLogic template.
 */
package ambience.task.manager

import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._

import monix.eval.Task
import monix.execution.Scheduler

import cats.data._

import com.alvator.arch.{ LogMessage, LoggingHelper2 }
import com.alvator.arch.param._
import com.alvator.webserver.{ CodeLoader, DynamicCodeLoader }
import com.alvator.gravity._
import com.alvator.api.AuditAPI._

import ambience.gravity.GravityHelper
import ambience.task._
import ambience.module._

/**
 * Each construction overwrites the companion's shared instance, so TaskManagerModule.instance
 * returns the most recently built module.
 */
class TaskManagerModule(
  val projectConfig: ProjectConfig,
  val auditAppender: AuditAppender
) extends Module with LoggingHelper2 {

  // register this module as the shared instance
  TaskManagerModule._instance = this

  /**
   * id is also the key given to withModUser, RouteHelper.buildIndexHtml and the audit Component.
   */
  val id = "task-manager"
  val name = "Task Manager"
  val url = ""

  /**
   * Must stay above the runToFuture call below: vals initialise in order, and an implicit declared
   * later would still be null at that point.
   */
  implicit val scheduler: Scheduler = Scheduler.global

  // The returned future is discarded, so construction does not wait for runOnce to finish.
  Collections.runOnce.runToFuture

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript = "js/elx-task-client-fastopt.js"
    def WebRootDir = projectConfig.WebRootDir
  }

  lazy val codeLoader = new DynamicCodeLoader(codeLoaderOptions)

  lazy val AuditComponent = Component(id, "main")

  /**
   * containerName comes from the launcher's extras map; the other placeholders are resolved
   * through RouteHelper.lookup.
   */
  val JSLogic : Template = Template("""
                             |elx = {};
                             |elx.i18n = ${i18n:ui,task};
                             |elx.parameters = ${elx-parameters};
                             |$(document).ready(function() { new ManagerFrame("${containerName}"); } );
                             |""".stripMargin)

  import GravityHelper._
  import Gravity._
  import GravityResponse._
  import ContentsManager._
  import RouteHelper.withModUser

  lazy val route = GravitySystem.fromRoutes(routes)

  lazy val routes: List[GravityRoute] = List(
    GravityRoute.path("*/index.html")   { withModUser(id) { user => buildIndexHtml(user) } },
    GravityRoute.pathOnly(GET, "*/elx-launcher.js") { withModUser(id) { user => buildLauncher(user) } },
    GravityRoute.path(GET, "container/*") { withModUser(id) { user => ContainerManager.getContainer(user) } },
    GravityRoute.path(GET, "part/*")      { withModUser(id) { user => getParts1(user) } },
    GravityRoute.path(GET, "part-tree/*") { withModUser(id) { user => getPartTree(user) } },
    GravityRoute.path(GET, "part/*/*")    { withModUser(id) { user => getParts2(user) } },
    GravityRoute.path(POST, "part-add")   { withModUser(id) { user => postPartAdd(user) } },
    GravityRoute.path(POST, "part-delete/*") { withModUser(id) { user => postPartDelete(user) } },
    GravityRoute.path(POST, "part-update") { withModUser(id) { user => postPartUpdate(user) } },
    GravityRoute.path(POST, "part-add-comment/*") { withModUser(id) { user => postPartAddComment(user) } },
    GravityRoute.path(POST, "part-edit-comment/*/*") { withModUser(id) { user => postPartEditComment(user) } },
    codeLoader.route
  )

  def buildIndexHtml(user: UserDB.User) : Handler = seg1 { name =>
    RouteHelper.buildIndexHtml(codeLoader, id, Map("containerName" -> name.value), user)
  }

  /**
   * Entries in extras take precedence over RouteHelper.lookup. The container name is escaped
   * because it lands inside a double-quoted JavaScript string. lift turns the combined lookup into
   * an Option-returning function for substitute.
   */
  def buildLauncher(user: UserDB.User) : Handler = seg1 { name => request =>
    val extras = Map("containerName" -> jsStringContent(name.value))
    val lookup = extras orElse RouteHelper.lookup(codeLoader, user, request)
    Task.now(javascript(JSLogic.substitute(lookup.lift))) 
  }

  private def jsStringContent(s: String): String = s.flatMap {
    case '"' => "\\\""
    case '\'' => "\\'"
    case '\\' => "\\\\"
    case c if c < ' ' || c == '<' || c == '>' || c == '&' || c.toInt == 0x2028 || c.toInt == 0x2029 =>
      "\\u%04x".format(c.toInt)
    case c => c.toString
  }

  /**
   * A Right tree is returned as JSON; a Left becomes a BadRequest carrying its message.
   */
  def getPartTree(user: UserDB.User) : Handler = seg1 { contentId => request =>
    ContentsManager.getPartTree(user, contentId.value) .map { res =>
      res match {
        case Right(tree) => json(tree.asJson)
        case Left(err) => BadRequestResponse(err.msg)
      }
    }
  }

  /**
   * Same as getParts2, except the parent id is an empty string.
   */
  def getParts1(user: UserDB.User) : Handler = seg1 { contentId => request =>
    ContentsManager.getParts(user, contentId.value, "").toListL.map { parts =>
      json(io.circe.Json.fromValues( parts.map { part => part.asJson } ))
    }
  }

  def getParts2(user: UserDB.User) : Handler = seg2 { (contentId, parentId) => request =>
    ContentsManager.getParts(user, contentId.value, parentId.value).toListL.map { parts =>
      json(io.circe.Json.fromValues( parts.map { part => part.asJson } ))
    }
  }

  /**
   * Success is signalled by ContentsManager.add returning LogMessage.None; any other message
   * becomes the BadRequest text. A body that fails to decode as Add is logged with its compact
   * JSON and rejected.
   */
  def postPartAdd(user: UserDB.User) : Handler = withJsonBody { json => request =>
    json.as[Add] match {
      case Right(add) =>
        ContentsManager.add(user, add) .map { message =>
          if (LogMessage.None == message) OkResponse else BadRequestResponse(message.msg)
        }

      case Left(failure) =>
        log.error(s"postPartAdd(${user.name}) ${ json.noSpaces }: ${ failure.getMessage }")
        BadRequestResponseT
    }
  }

  def postPartUpdate(user: UserDB.User) : Handler = withJsonBody { json => request =>
    UpdateUtil.fromJson(json) match {
      case Right(update) =>
        ContentsManager.applyUpdate(user, update) .map { message =>
          if (LogMessage.None == message) OkResponse else BadRequestResponse(message.msg)
        }

      case Left(msg) =>
        log.error(s"postPartUpdate(${user.name}) ${ json.noSpaces }: ${ msg }")
        BadRequestResponseT
    }
  }

  /**
   * Succeeds only when PartDeleter.run returns LogMessage.None.
   */
  def postPartDelete(user: UserDB.User) : Handler = seg1 { partId => request =>
    PartDeleter.run(user, partId.value) .map { message =>
      if (LogMessage.None == message) OkResponse else BadRequestResponse(message.msg)
    }
  }

  /**
   * EitherT stops at the first Left, so later steps are skipped. For example, if addHistory fails,
   * the comment is not stored and watchers are not notified.
   */
  def postPartAddComment(user: UserDB.User) : Handler = seg1 { partId => withTextBody { text => request =>
    val ret = for {
      w <- EitherT { addWatchersFromComment(user, partId.value, text) }
      h <- EitherT { addHistory(user, partId.value, "add-comment") }
      c <- EitherT { CommentsManager.add(user, partId.value, text) }
      n <- EitherT { notifyWatchers(user, partId.value, "add-comment") }
    } yield {
      OkResponse
    }
    ret.value.map { _ match {
      case Right(ok) => ok
      case Left(err) => BadRequestResponse(err.msg)
    } }
  } }

  /**
   * Unlike the add path, the comment is updated before history is recorded; a failed update
   * therefore writes no history.
   */
  def postPartEditComment(user: UserDB.User) : Handler = seg2 { (partId, commentId) => withTextBody { text => request =>
    val ret = for {
      w <- EitherT { addWatchersFromComment(user, partId.value, text) }
      c <- EitherT { CommentsManager.update(user, partId.value, commentId.value, text) }
      h <- EitherT { addHistory(user, partId.value, "edit-comment") }
      n <- EitherT { notifyWatchers(user, partId.value, "edit-comment") }
    } yield {
      OkResponse
    }
    ret.value.map { _ match {
      case Right(response) => response
      case Left(err) => BadRequestResponse(err.msg)
    } }
  } }
}

object TaskManagerModule {
  /**
   * Null until the first TaskManagerModule is constructed.
   */
  private var _instance : TaskManagerModule = _
  def instance = _instance
}
