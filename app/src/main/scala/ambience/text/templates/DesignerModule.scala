/*
 * Serves a designer for one text template at a time, behind a module route that needs a user with
 * the text-templates privilege. The first path segment is the template id, and the next part
 * chooses one of four sub-routes. The HTML page and the launcher script are built from the dynamic
 * code loader. File reads and writes go to a SharedManager store, and its Left errors are logged
 * and sent back as 404 or 400 responses.
 */
package ambience
package text
package templates

import framework._, SharedManager._
import module._, RouteHelper._
import gravity._, GravityHelper._
import com.alvator.gravity.{Gravity, GravityResponse, GravityRoute, GravitySystem => GS}, Gravity._, GravityRoute._
import com.alvator.arch.param.Template
import com.alvator.webserver.{CodeLoader, DynamicCodeLoader}
import com.alvator.arch.LoggingHelper2
import java.io.File

import io.circe.Json
import monix.execution.Scheduler

class DesignerModule(projectConfig: ProjectConfig) extends Module with NoModPrivilege with LoggingHelper2 {
  import UserDB._

  val id   = "text-template"
  val name = "Text Template"
  val url  = ""

  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  lazy val codeLoaderOptions = new CodeLoader.Options {
    def WebScript   = "js/elx-text-templates-client-fastopt.js"
    def WebRootDir: File = projectConfig.WebRootDir
  }
  lazy val codeLoader        = new DynamicCodeLoader(codeLoaderOptions)

  lazy val sharedManager = new SharedManager("Text-Templates", ".text-template.json")

  lazy val route = GS.fromRoutes(routes)

  val JSLogic = Template("""
      |elx = {};
      |elx.i18n = ${i18n:ui,text-templates};
      |elx.parameters = ${elx-parameters};
      |$(document).ready(function() { new DesignerJSLauncher("${textTemplateId}"); } );
      |""".stripMargin)

  /**
   * The code loader's route sits next to the gated route, so it is not wrapped by withModUser.
   */
  lazy val routes = codeLoader.route ::
    GravityRoute.all(
      withModUser("text-templates") { (user: User) => routeLogic(user) }
    ) :: Nil

  def routeLogic(user: User): Handler = seg1 { etId =>
    GS.fromRoutes(
      pathOnly(GET, "index.html", buildIndexHtml(user, etId.value)) ::
      pathOnly(GET, "elx-launcher.js", buildLauncher(user, etId.value)) ::
      path(GET, "file", getFile(user, etId.value)) ::
      path(POST, "file", postFile(user, etId.value)) :: Nil
    )
  }

  def buildIndexHtml(user: User, etId: String): Handler = {
    val extras = Map("textTemplateId" -> etId)
    RouteHelper.buildIndexHtml(codeLoader, id, extras)(user)
  }

  def buildLauncher(user: User, etId: String): Handler = request => monix.eval.Task.now {
    // Keys in the map win over the loader's values, so textTemplateId always gets the escaped id.
    // The lift call turns a missing key into None.
    val lookup = Map("textTemplateId" -> jsStringContent(etId)) orElse RouteHelper.lookup(codeLoader)(user)(request)
    GravityResponse.javascript(JSLogic.substitute(lookup.lift))
  }

  private def jsStringContent(s: String): String = s.flatMap {
    case '"'  => "\\\""
    case '\'' => "\\'"
    case '\\' => "\\\\"
    case c if c < ' ' || c == '<' || c == '>' || c.toInt == 0x2028 || c.toInt == 0x2029 =>
      "\\u%04x".format(c.toInt)
    case c => c.toString
  }

  /**
   * The parsed JSON body is passed on, and the request itself is ignored.
   */
  def postFile(user: User, layoutId: String): Handler = withJsonBody { json => _ =>
    update(user, layoutId, json)
  }

  def getFile(user: User, layoutId: String): Handler = { _ =>
    sharedManager(Get(user, layoutId)) map {
      case Right(json) => GravityResponse.json(json)
      case Left(msg) =>
        log(msg)
        NotFoundResponse()
    }
  }

  /**
   * A Right result gives 200 and its value is dropped.
   */
  private def update(user: User, layoutId: String, json: Json): monix.eval.Task[GravityResponse] =
    sharedManager(Update(user, layoutId, json)) map {
      case Right(_)  => OkResponse()
      case Left(msg) =>
        log(msg)
        BadRequestResponse()
    }
}
